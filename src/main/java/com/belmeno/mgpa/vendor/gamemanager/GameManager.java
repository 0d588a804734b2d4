/*
 * Holds at most one bound game service at a time and forwards game-info reads, writes, notifier
 * registration and version queries to it. bindCosaService or bindOifaceService creates a client
 * and binds it. Only when the client reports onServiceBound are gameService and bindType set and
 * the caller's callback told which type was bound. Every forwarding method first checks both
 * fields and, when no service is usable, logs and returns null or does nothing, so results come
 * only after onServiceBound.
 */
package com.belmeno.mgpa.vendor.gamemanager;

import android.content.Context;
import android.util.Log;

import com.belmeno.mgpa.vendor.service.CosaServiceClient;
import com.belmeno.mgpa.vendor.service.GameService;
import com.belmeno.mgpa.vendor.service.OIfaceServiceClient;

public class GameManager {
    private GameService gameService = null;
    /**
     * Reset to NONE when a service reports unavailable while gameService still holds the old
     * client, so this check is what blocks calls then.
     */
    private ServiceType bindType = ServiceType.NONE;

    public String getGameInfo() {
        if (gameService == null || bindType == ServiceType.NONE) {
            Log.d("GameManager", "game service is not available");
            return null;
        }
        return gameService.getGameInfo();
    }

    public String queryGameInfo(String property) {
        if (gameService == null || bindType == ServiceType.NONE) {
            Log.d("GameManager", "game service is not available");
            return null;
        }
        return gameService.query(property);
    }

    public void bindCosaService(Context context, ServiceCallback callback) {
        Log.d("GameManager", "try to bind service cosa");
        // Final so the anonymous callback can install it as gameService once binding completes.
        final CosaServiceClient cosaClient = new CosaServiceClient();
        boolean success = cosaClient.bind(context, new ServiceCallback() {
            @Override
            public void onServiceBound(ServiceType serviceType) {
                Log.d("GameManager", "bind cosa service ok!");
                bindType = ServiceType.COSASERVICE;
                gameService = cosaClient;
                callback.onServiceBound(ServiceType.COSASERVICE);
            }

            @Override
            public void onServiceUnavailable() {
                bindType = ServiceType.NONE;
                callback.onServiceUnavailable();
            }
        });
        // When bind returns false, bindType is reset and the caller's onServiceUnavailable runs at
        // once.
        if (!success) {
            Log.d("GameManager", "bind cosa service failed!");
            bindType = ServiceType.NONE;
            callback.onServiceUnavailable();
        }
    }

    public void bindOifaceService(Context context, ServiceCallback callback) {
        Log.d("GameManager", "try to bind service oiface");
        final OIfaceServiceClient oifaceClient = new OIfaceServiceClient();
        boolean success = oifaceClient.bind(context, new ServiceCallback() {
            @Override
            public void onServiceBound(ServiceType serviceType) {
                Log.d("GameManager", "bind oiface service ok!");
                bindType = ServiceType.OIFACESERVICE;
                gameService = oifaceClient;
                callback.onServiceBound(ServiceType.OIFACESERVICE);
            }

            @Override
            public void onServiceUnavailable() {
                bindType = ServiceType.NONE;
                callback.onServiceUnavailable();
            }
        });
        if (!success) {
            Log.d("GameManager", "bind oiface service failed!");
        }
    }

    /**
     * Returns without storing the notifier when no service is bound, so a notifier given before
     * binding is lost and must be registered again.
     */
    public void registerNotifier(GameNotifier notifier) {
        if (gameService == null || bindType == ServiceType.NONE) {
            Log.d("GameManager", "game service is not available");
            return;
        }
        gameService.setListener(notifier);
    }

    public void updateGameInfo(String json) {
        if (gameService == null || bindType == ServiceType.NONE) {
            Log.d("GameManager", "game service is not available");
            return;
        }
        gameService.setGameInfo(json);
    }

    public String getVersion() {
        if (gameService == null || bindType == ServiceType.NONE) {
            Log.d("GameManager", "game service is not available");
            return null;
        }
        return gameService.getVersion();
    }
}
