/*
 * Looks up a system service named "oiface" through reflection on the hidden ServiceManager, wraps
 * it in an AIDL proxy, and registers a notifier stub so the service's string messages reach the
 * current GameNotifier. All of this happens inside bind, which reports the outcome to the
 * ServiceCallback before it returns. Version, query and game-info update calls go straight to the
 * proxy and fall back to null or no action when it is absent. A DeadObjectException clears the
 * proxy, and only another bind sets it again.
 */
package com.belmeno.mgpa.vendor.service;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.util.Log;

import com.belmeno.mgpa.vendor.aidl.IOIfaceNotifier;
import com.belmeno.mgpa.vendor.aidl.IOIfaceService;
import com.belmeno.mgpa.vendor.gamemanager.GameNotifier;
import com.belmeno.mgpa.vendor.gamemanager.ServiceCallback;
import com.belmeno.mgpa.vendor.gamemanager.ServiceType;

import java.lang.reflect.Method;

/*
 * Client of the oiface system service, looked up through ServiceManager
 */
public class OIfaceServiceClient extends GameService {
    private static final String LOG_TAG = "OIfaceService";

    /**
     * Set only by bindOiface; cleared when a call hits DeadObjectException.
     */
    private IOIfaceService oifaceService = null;
    private ServiceCallback callback = null;
    private GameNotifier listener = null;

    // fetches the "oiface" binder through the hidden ServiceManager API
    private boolean bindOiface() {
        boolean connected;
        try {
            Class serviceManager = Class.forName("android.os.ServiceManager");
            Method checkService = serviceManager.getDeclaredMethod("checkService", new Class[]{String.class});
            checkService.setAccessible(true);
            // When no service is registered under this name, checkService returns a null binder
            // instead of throwing. asInterface then yields null, and registerCallback returns
            // false, so bind still ends in onServiceUnavailable.
            IBinder binder = (IBinder) checkService.invoke(null, new Object[]{"oiface"});
            oifaceService = IOIfaceService.Stub.asInterface(binder);
            connected = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "can't find oiface service");
            connected = false;
        }
        return connected;
    }

    /**
     * Notifications read listener when they arrive, so setListener works before or after bind, and
     * messages that arrive with no listener are dropped.
     */
    private final IOIfaceNotifier callbackStub = new IOIfaceNotifier.Stub() {
        @Override
        public void onNotify(String data) {
            if (listener != null) {
                listener.onNotify(data);
            }
        }
    };

    /**
     * Returns true only when both calls complete without throwing; a null proxy, including one
     * built from a null binder, gives false.
     */
    private boolean registerCallback() {
        if (oifaceService != null) {
            try {
                oifaceService.registerNotifier(callbackStub);
                oifaceService.release();
                return true;
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                oifaceService = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
        return false;
    }

    @Override
    public String getVersion() {
        String result = null;
        if (oifaceService == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                // The service info gets a fixed suffix, so "2" becomes "2:4.1".
                result = oifaceService.getServiceInfo() + ":4.1";
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                oifaceService = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
        return result;
    }

    @Override
    public String query(String querycmd) {
        String result = null;
        if (oifaceService == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                // Returns whatever string the service gives for the command, or null when the
                // service is unavailable or the call throws.
                result = oifaceService.queryInfo(querycmd);
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                oifaceService = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
        return result;
    }

    @Override
    public String getGameInfo() {
        return null;
    }

    @Override
    public void setGameInfo(String gameinfo) {
        if (oifaceService == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                oifaceService.updateGameInfo(gameinfo);
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                oifaceService = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
    }

    @Override
    public void setListener(GameNotifier listener) {
        this.listener = listener;
    }

    /**
     * Connects synchronously. The callback gets onServiceBound or onServiceUnavailable before this
     * returns.
     * A null context or callback returns false without notifying anyone.
     */
    public boolean bind(Context context, ServiceCallback callback) {
        if (context == null) {
            Log.e(LOG_TAG, "context is null.");
            return false;
        } else if (callback == null) {
            Log.e(LOG_TAG, "callback is null");
            return false;
        } else {
            this.callback = callback;
        }

        // Exactly one of onServiceBound or onServiceUnavailable fires on this path, and true is
        // returned only together with onServiceBound.
        boolean connected;
        if (bindOiface()) {
            connected = registerCallback();
            if (connected) {
                this.callback.onServiceBound(ServiceType.OIFACESERVICE);
                return true;
            } else {
                this.callback.onServiceUnavailable();
                return false;
            }
        } else {
            this.callback.onServiceUnavailable();
        }
        return false;
    }
}
