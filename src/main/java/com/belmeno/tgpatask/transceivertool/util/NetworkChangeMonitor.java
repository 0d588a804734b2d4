/*
 * Holds at most one ConnectivityManager network callback and asks TransceiverManager to refresh
 * its network info whenever any network becomes available or is lost. register and unregister are
 * synchronized on the singleton and use the callback field as the registered flag, so a repeated
 * call of either does nothing. Both need TransceiverManager's app context to be set already.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import com.belmeno.tgpatask.TransceiverManager;

/** Refreshes the SDK's network type whenever a network comes or goes. */
public class NetworkChangeMonitor {
    private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    private ConnectivityManager.NetworkCallback callback;

    public static NetworkChangeMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void register() {
        Context context = TransceiverManager.getInstance().getAppContext();
        // Returns early when already registered, or when there is no context yet; in that case a
        // later call can still register.
        if (callback != null || context == null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    TransceiverManager.getInstance().refreshNetworkInfo();
                }

                @Override
                public void onLost(Network network) {
                    TransceiverManager.getInstance().refreshNetworkInfo();
                }
            };
            // An empty NetworkRequest matches any network, so each network that comes or goes
            // triggers a refresh.
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), cb);
            // The field is set only after registration succeeds, so a failed attempt can be tried
            // again.
            callback = cb;
        } catch (RuntimeException e) {
            LogUtil.e("TGPA", "register network callback failed:" + e);
        }
    }

    public synchronized void unregister() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (callback == null || context == null) {
            return;
        }
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        } catch (RuntimeException e) {
            LogUtil.e("TGPA", "unregister network callback failed:" + e);
        }
        // Cleared even when unregistering threw, so the next register starts afresh.
        callback = null;
    }
}
