// Stand-in for the TGPA vendor SDK v2, a separately shipped SDK whose binder service is on the
// phone, which these machines lack. The device does not support it unless a test's own call to
// setSupportingDevice makes it a supporting device; then it keeps the game info it is given and
// answers data queries from it.
package com.belmeno.mgpa.vendorsdk.v2_0;

import android.content.Context;

import org.json.JSONObject;

import java.util.Iterator;

public class TGPAManager {
    private static String strategySupport = null;
    private final JSONObject gameInfo = new JSONObject();

    /** For tests only: a supporting device with this strategy support, or null for none. */
    public static void setSupportingDevice(String strategy) {
        strategySupport = strategy;
    }

    public void bind(Context context, ServerBindCallback callback) {
        callback.bindCallBack();
    }

    /** 0 supported, -1 not supported. */
    public int getSupportState() {
        return strategySupport == null ? -1 : 0;
    }

    public String getSupportStrategy() {
        return strategySupport;
    }

    public synchronized String getSystemData(int key, String value) {
        return gameInfo.optString(String.valueOf(key), null);
    }

    public synchronized void updateGameInfo(String json) {
        if (strategySupport == null) {
            return;
        }
        try {
            JSONObject info = new JSONObject(json);
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                gameInfo.put(key, info.get(key));
            }
        } catch (Exception e) {
            System.err.println("TGPAManager: game info dropped: " + e);
        }
    }

    // no device events happen on these machines
    public void registerGameCallback(ICallBack callBack) {
    }
}
