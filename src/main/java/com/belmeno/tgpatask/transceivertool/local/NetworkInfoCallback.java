package com.belmeno.tgpatask.transceivertool.local;

import java.util.ArrayList;

/** Implemented by the game to receive the delay, loss and bandwidth probes' results. */
public interface NetworkInfoCallback {
    void notifyDelayInfo(ArrayList<NetworkInfo> networkInfos);

    void notifyBandwidth(String json);
}
