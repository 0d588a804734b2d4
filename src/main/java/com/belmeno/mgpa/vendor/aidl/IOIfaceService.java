/*
 * Client-side binder contract for a second game service, built like ICosaGameSdkService but with
 * its own descriptor and transaction codes. Stub.asInterface yields the local object or a Proxy,
 * and each Proxy method marshals the token and argument, sends a blocking transact and reads the
 * reply. registerNotifier sends the binder of an IOIfaceNotifier, whose Stub handles incoming
 * transaction 1. updateGameInfo and release return nothing, so callers learn of a failure only
 * through a thrown exception.
 */
package com.belmeno.mgpa.vendor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOIfaceService extends IInterface {
    void registerNotifier(IOIfaceNotifier callback) throws RemoteException;

    void updateGameInfo(String json) throws RemoteException;

    String queryInfo(String property) throws RemoteException;

    String getServiceInfo() throws RemoteException;

    void release() throws RemoteException;

    abstract class Stub extends Binder implements com.belmeno.mgpa.vendor.aidl.IOIfaceService {

        public Stub() {
            // Registering under the descriptor lets asInterface find this object locally and skip
            // the Proxy.
            attachInterface(this, "com.oppo.oiface.IOIfaceService");
        }

        /**
         * A null binder gives null; otherwise a local match is cast and returned, and any other
         * binder is wrapped in a new Proxy.
         */
        public static com.belmeno.mgpa.vendor.aidl.IOIfaceService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.oppo.oiface.IOIfaceService");
            if (iin != null && iin instanceof com.belmeno.mgpa.vendor.aidl.IOIfaceService) {
                return (com.belmeno.mgpa.vendor.aidl.IOIfaceService) iin;
            }

            return new com.belmeno.mgpa.vendor.aidl.IOIfaceService.Stub.Proxy(binder);
        }

        private static class Proxy implements com.belmeno.mgpa.vendor.aidl.IOIfaceService {

            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerNotifier(IOIfaceNotifier callback) throws RemoteException {
                // Parcels are recycled in finally, reply then data, whether or not the call
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.oiface.IOIfaceService");
                    // A null callback is sent as a null binder; otherwise the notifier's asBinder
                    // is written, which for a Stub subclass is the object itself.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Blocking call with code 101; readException then rethrows any exception the
                    // remote side reported.
                    remote.transact(101, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateGameInfo(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.oiface.IOIfaceService");
                    data.writeString(json);
                    remote.transact(102, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String queryInfo(String property) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.oiface.IOIfaceService");
                    data.writeString(property);
                    // queryInfo uses code 106 and getServiceInfo code 105; the string read back
                    // may be null.
                    remote.transact(106, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getServiceInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oppo.oiface.IOIfaceService");
                    remote.transact(105, data, reply, 0);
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
                    data.writeInterfaceToken("com.oppo.oiface.IOIfaceService");
                    // Only the exception status is read, since release has no return value.
                    remote.transact(104, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
