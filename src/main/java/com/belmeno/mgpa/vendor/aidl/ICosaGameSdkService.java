/*
 * Client-side binder contract for a game SDK service: Stub.asInterface turns an IBinder into this
 * interface, and for a remote binder each method goes through Proxy. Proxy writes the descriptor
 * token and any argument into a Parcel, calls transact with a fixed code and reads the reply.
 * Every transact passes flags 0, so each call blocks until the remote side answers, and
 * readException rethrows any exception that side wrote.
 */
package com.belmeno.mgpa.vendor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICosaGameSdkService extends IInterface {
    boolean registerListener(IBinder callback) throws RemoteException;

    boolean updateGameInfo(String json) throws RemoteException;

    String queryGameInfo(String property) throws RemoteException;

    String getGameInfo() throws RemoteException;

    void release() throws RemoteException;

    String getVersion() throws RemoteException;

    /**
     * Attaching under the descriptor lets asInterface, when called on this object's own binder in
     * the same process, return the object directly instead of a Proxy.
     */
    abstract class Stub extends Binder implements com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService {

        public Stub() {
            attachInterface(this, "com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
        }

        /**
         * A null binder gives null, a local object found under the descriptor is returned cast,
         * and any other binder is wrapped in a new Proxy on each call.
         */
        public static com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iin = binder.queryLocalInterface("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
            if (iin != null && iin instanceof com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService) {
                return (com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService) iin;
            }

            return new com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService.Stub.Proxy(binder);
        }

        private static class Proxy implements com.belmeno.mgpa.vendor.aidl.ICosaGameSdkService {

            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean registerListener(IBinder callback) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they return to
                // it even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first and match the descriptor the remote side checks;
                    // the callback binder follows it.
                    data.writeInterfaceToken("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                    data.writeStrongBinder(callback);
                    // Code 102 must match the code the remote side dispatches registerListener on.
                    remote.transact(102, data, reply, 0);
                    // Rethrows a remote exception before any result is read.
                    reply.readException();
                    // The boolean arrives as an int: 0 gives false, and any other value, such as
                    // 1, gives true.
                    boolean result = reply.readInt() != 0;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean updateGameInfo(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                    data.writeString(json);
                    // Same layout as registerListener but with code 103 and a string argument; a
                    // null json is written as a null string.
                    remote.transact(103, data, reply, 0);
                    reply.readException();
                    boolean result = reply.readInt() != 0;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String queryGameInfo(String property) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                    data.writeString(property);
                    // The string read back is null when the remote side wrote a null string.
                    remote.transact(110, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getGameInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                    remote.transact(107, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                    // No result is read, but waiting for the reply still lets readException report
                    // a remote failure.
                    remote.transact(105, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                    remote.transact(106, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
