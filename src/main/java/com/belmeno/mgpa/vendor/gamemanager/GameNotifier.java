package com.belmeno.mgpa.vendor.gamemanager;

/**
 * Takes each event string the bound game service sends.
 */
public interface GameNotifier {
    void onNotify(String data);
}
