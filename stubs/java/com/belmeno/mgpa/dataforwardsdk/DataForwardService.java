// Stand-in for the remote data-forward service (another app's bound service, interface token
// com.belmeno.mgpa.dataforwardsdk.IDataForward), which these machines lack: the Binder it returns
// from onBind, answering the two transactions the client sends (1 registerCallback, 2
// updateGameInfo) and keeping the callback binder and each game info it got.
package com.belmeno.mgpa.dataforwardsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class DataForwardService extends Binder {

    public static final String DESCRIPTOR = "com.belmeno.mgpa.dataforwardsdk.IDataForward";

    private volatile IBinder callback;
    private final List<String> gameInfos = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                callback = data.readStrongBinder();
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                synchronized (gameInfos) {
                    gameInfos.add(data.readString());
                }
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    /** The callback binder last registered, or null. */
    public IBinder callback() {
        return callback;
    }

    /** The game infos received, oldest first. */
    public List<String> gameInfos() {
        synchronized (gameInfos) {
            return new ArrayList<>(gameInfos);
        }
    }
}
