package com.belmeno.mgpa.vendor.binder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;

import com.belmeno.mgpa.vendor.utils.LogUtil;

import java.util.List;

/**
 * Client of the phone maker's standard game binder service, protocol version 1 or 2. The service
 * is found by the action of its version, and each call is one binder transaction under the
 * interface descriptor of that version.
 */
public class StandardBinder {
    public static final String ACTION = "com.belmeno.gpa.action.STANDARD_BINDER_V";
    public static final String DESCRIPTOR = "com.belmeno.gpa.binder.IStandardBinder.v";
    static final int TRANSACTION_CHECK_SUPPORT = 1;
    static final int TRANSACTION_GET_STRATEGY_SUPPORT = 2;
    static final int TRANSACTION_GET_SYSTEM_DATA = 3;
    static final int TRANSACTION_UPDATE_GAME_INFO = 4;
    static final int TRANSACTION_REGISTER_CALLBACK = 5;

    private final int version;
    private volatile IBinder remote = null;

    public StandardBinder(int version) {
        this.version = version;
    }

    /**
     * Binds the first service that answers the action of this version. The callback is told when
     * the service connects, or at once when there is no service to bind or the bind is refused.
     */
    public boolean bind(Context context, final BindCallback callback) {
        boolean bound = false;
        Intent intent = new Intent(ACTION + version);
        try {
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
                bound = context.bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        remote = service;
                        callback.bindCallBack();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        remote = null;
                    }
                }, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            LogUtil.error("standard binder v" + version + " bind exception: " + e);
        }
        if (!bound) {
            LogUtil.debug("standard binder v%d: no service is bound.", version);
            callback.bindCallBack();
        }
        return bound;
    }

    /**
     * 0 supported, 1 auth failed, -1 not supported (also while nothing is bound), 2 the call failed.
     */
    public int checkSupport() {
        if (remote == null) {
            return -1;
        }
        Parcel reply = transact(TRANSACTION_CHECK_SUPPORT);
        if (reply == null) {
            return 2;
        }
        int state = reply.readInt();
        reply.recycle();
        return state;
    }

    public String getStrategySupport() {
        return readString(transact(TRANSACTION_GET_STRATEGY_SUPPORT));
    }

    public String getSystemData(int key, String value) {
        return readString(transact(TRANSACTION_GET_SYSTEM_DATA, key, value));
    }

    public void updateGameInfo(String json) {
        recycle(transact(TRANSACTION_UPDATE_GAME_INFO, json));
    }

    public void registerCallback(SystemCallback callback) {
        recycle(transact(TRANSACTION_REGISTER_CALLBACK, callback.asBinder()));
    }

    private static String readString(Parcel reply) {
        if (reply == null) {
            return null;
        }
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    private static void recycle(Parcel reply) {
        if (reply != null) {
            reply.recycle();
        }
    }

    // Writes the interface token, then each argument by its type. Returns the reply after its
    // exception header, or null when nothing is bound or the call failed.
    private Parcel transact(int code, Object... args) {
        IBinder service = remote;
        if (service == null) {
            LogUtil.debug("standard binder v%d is not bound.", version);
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR + version);
            for (Object arg : args) {
                if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else if (arg instanceof IBinder) {
                    data.writeStrongBinder((IBinder) arg);
                } else {
                    data.writeString((String) arg);
                }
            }
            service.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (Exception e) {
            LogUtil.error("standard binder v" + version + " call " + code + " failed: " + e);
            reply.recycle();
            return null;
        } finally {
            data.recycle();
        }
    }
}
