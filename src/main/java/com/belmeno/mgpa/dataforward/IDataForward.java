/*
 * Client side of a Binder interface with two calls: registering a callback binder and pushing a
 * game-info string. Stub.asInterface returns the in-process object when the binder's
 * queryLocalInterface finds one for the descriptor, and otherwise wraps the binder in Proxy. Each
 * Proxy call packs the descriptor token and its single argument into a fresh Parcel, sends it with
 * a fixed transaction code and returns nothing. Failures are only printed, so callers never learn
 * whether a call reached the other side.
 */
package com.belmeno.mgpa.dataforward;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IDataForward extends IInterface {

    void registerCallback(IDataCallback callback);

    void updateGameInfo(String gameInfo);

    abstract class Stub extends Binder implements IDataForward {

        public static IDataForward asInterface(IBinder binder) {
            // A null binder gives a null result, so callers must check before using the returned
            // object.
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.belmeno.mgpa.dataforwardsdk.IDataForward");
            if (iInterface != null && (iInterface instanceof IDataForward)) {
                return (IDataForward) iInterface;
            } else {
                return new Proxy(binder);
            }
        }

        public static class Proxy implements IDataForward {
            private final IBinder remote;

            public Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public void registerCallback(IDataCallback dataCallback) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    try {
                        data.writeInterfaceToken("com.belmeno.mgpa.dataforwardsdk.IDataForward");
                        // A null callback is still written, as a null binder, so the receiving
                        // side always reads exactly one binder entry after the token.
                        data.writeStrongBinder(dataCallback != null ? dataCallback.asBinder() : null);
                        // Code 1 selects registration and code 2 selects updateGameInfo; flag 0
                        // makes the call wait for the remote reply, whose contents are never read
                        // here.
                        remote.transact(1, data, reply, 0);
                    } catch (Throwable th) {
                        // A RemoteException or any other throwable ends here after printing, so
                        // the caller continues as if the call succeeded.
                        th.printStackTrace();
                    }
                } finally {
                    // The finally block recycles both parcels whether or not transact threw,
                    // returning them to the Parcel pool after every call.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void updateGameInfo(String gameInfo) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    try {
                        data.writeInterfaceToken("com.belmeno.mgpa.dataforwardsdk.IDataForward");
                        data.writeString(gameInfo);
                        remote.transact(2, data, reply, 0);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
