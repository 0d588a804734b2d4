package com.belmeno.mgpa.vendor.service;

import com.belmeno.mgpa.vendor.gamemanager.GameNotifier;

/**
 * A client of one of the phone maker's game services, as GameManager uses it.
 */
public abstract class GameService {
    public abstract String getVersion();

    public abstract String query(String querycmd);

    public abstract String getGameInfo();

    public abstract void setGameInfo(String gameinfo);

    public abstract void setListener(GameNotifier listener);
}
