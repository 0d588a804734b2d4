// Stand-in for the Huawei game kit SDK: its service is on Huawei phones, which these machines lack.
// A game's registration fails unless a test's own call to setSupportingDevice makes this a
// supporting device; then it keeps the game info it is given, and reportPhoneInfo plays the
// device's reports to the registered game.
package com.huawei.game.gamekit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GameManager {
    private static final GameManager INSTANCE = new GameManager();
    private static boolean supported = false;
    private GameCallBack callBack = null;
    private final List<String> gameAppInfo = new ArrayList<>();

    /** For tests only: whether the device supports the game kit; either way the kept state is cleared. */
    public static synchronized void setSupportingDevice(boolean supporting) {
        supported = supporting;
        INSTANCE.callBack = null;
        INSTANCE.gameAppInfo.clear();
    }

    public static GameManager getGameManager() {
        return INSTANCE;
    }

    public synchronized boolean registerGame(String packageName, GameCallBack callBack, Context context) {
        if (!supported) {
            return false;
        }
        this.callBack = callBack;
        return true;
    }

    public synchronized void updateGameAppInfo(String json) {
        if (supported) {
            gameAppInfo.add(json);
        }
    }

    /** For tests only: the game info kept so far, oldest first. */
    public synchronized List<String> getGameAppInfo() {
        return new ArrayList<>(gameAppInfo);
    }

    /** For tests only: the device reports phone info to the registered game. */
    public void reportPhoneInfo(String json) {
        GameCallBack target;
        synchronized (this) {
            target = callBack;
        }
        if (target != null) {
            target.onPhoneInfoUpdated(json);
        }
    }

    public interface GameCallBack {
        void onPhoneInfoUpdated(String data);
    }
}
