/*
 * Binds to an external game SDK service by explicit component, keeps the resulting AIDL proxy in
 * gameSdk, and forwards the service's string events to whatever GameNotifier is set. bind only
 * requests the binding; the proxy appears later in onServiceConnected, which also registers the
 * event stub and reports onServiceBound. Until then the query and info methods return null or do
 * nothing. Any DeadObjectException during a call, and the disconnect, null-binding and
 * binding-died callbacks, set the proxy back to null, after which those methods log and return
 * null again until a new connection arrives.
 */
package com.belmeno.mgpa.vendor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.util.Log;

import com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService;
import com.belmeno.mgpa.vendor.aidl.ICosaSdkCallback;
import com.belmeno.mgpa.vendor.gamemanager.GameNotifier;
import com.belmeno.mgpa.vendor.gamemanager.ServiceCallback;
import com.belmeno.mgpa.vendor.gamemanager.ServiceType;

/*
 * Client of the COSA game SDK service, reached by binding to it
 */
public class CosaServiceClient extends GameService {
    private static final String LOG_TAG = "CosaService";

    /**
     * Null before the first connection and after any loss of the service; every public method
     * checks it first instead of throwing.
     */
    private ICosaGameSdkService gameSdk = null;
    private ServiceCallback callback = null;
    private GameNotifier listener = null;
    /**
     * Binder object handed to the service so it can push events. onEvent reads listener at call
     * time, so a listener set after registration still receives events, and events that arrive
     * with no listener are dropped.
     */
    private final ICosaSdkCallback callbackStub = new ICosaSdkCallback.Stub() {
        @Override
        public void onEvent(String s) {
            if (listener != null) {
                listener.onNotify(s);
            }
        }
    };

    /**
     * Returns the service's own answer to the registration, or false when there is no proxy or the
     * call throws. A dead remote process also clears the proxy, while other failures leave it in
     * place.
     */
    private boolean registerCallback() {
        if (gameSdk != null) {
            try {
                return gameSdk.registerListener(callbackStub.asBinder());
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                gameSdk = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
        return false;
    }

    @Override
    public String getVersion() {
        String result = null;
        if (gameSdk == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                // The service's version gets a fixed suffix, so "3" becomes "3:4.1"; a null
                // version still concatenates, giving "null:4.1".
                result = gameSdk.getVersion() + ":4.1";
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                gameSdk = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
        return result;
    }

    @Override
    public String query(String querycmd) {
        String result = null;
        if (gameSdk == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                result = gameSdk.queryGameInfo(querycmd);
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                gameSdk = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
        return result;
    }

    @Override
    public String getGameInfo() {
        String result = null;
        if (gameSdk == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                result = gameSdk.getGameInfo();
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                gameSdk = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
        return result;
    }

    @Override
    public void setGameInfo(String gameinfo) {
        if (gameSdk == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                gameSdk.updateGameInfo(gameinfo);
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                gameSdk = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
    }

    @Override
    public void setListener(GameNotifier listener) {
        this.listener = listener;
        if (gameSdk == null) {
            Log.d(LOG_TAG, "game service is not available");
        } else {
            try {
                gameSdk.release();
            } catch (DeadObjectException e) {
                Log.d(LOG_TAG, "game service current package err: " + e);
                gameSdk = null;
            } catch (Throwable e) {
                Log.d(LOG_TAG, "current package error" + e);
            }
        }
    }

    // for cosa service connect
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "game service connect!");
            gameSdk = ICosaGameSdkService.Stub.asInterface(service);
            // A failed registration is only left unlogged; the callback still gets onServiceBound.
            if (registerCallback()) {
                Log.d(LOG_TAG, "game service register callback ok!");
            }
            // notify service connect
            if (callback != null) {
                callback.onServiceBound(ServiceType.COSASERVICE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays in place here, so a later onServiceConnected can restore
            // the proxy without calling bind again.
            Log.d(LOG_TAG, "game service disconnect");
            gameSdk = null;
            if (callback != null) {
                callback.onServiceUnavailable();
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.d(LOG_TAG, "game service onNullBinding");
            gameSdk = null;
            if (callback != null) {
                callback.onServiceUnavailable();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.d(LOG_TAG, "game service onBindingDied");
            gameSdk = null;
            if (callback != null) {
                callback.onServiceUnavailable();
            }
        }
    };

    /**
     * Stores the callback before requesting the binding so that the connection callbacks can
     * report to it. True means only that the request was accepted, and the connection result
     * arrives later through the callback. An exception from bindService, such as a refused
     * permission, returns false and the callback is not notified.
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

        boolean connected = false;
        Intent intent = new Intent();
        // Package and class are both named, so the intent targets exactly that service;
        // BIND_AUTO_CREATE below starts it if it is not already running.
        intent.setComponent(new ComponentName("com.oplus.cosa", "com.oplus.cosa.gamemanagersdk.CosaGameSdkService"));
        try {
            connected = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Permission denied.");
            return false;
        }

        if (connected) {
            Log.d(LOG_TAG, "bind service success.");
        } else {
            Log.d(LOG_TAG, "bind service failed.");
        }
        return connected;
    }
}
