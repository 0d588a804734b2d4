/*
 * Receiving side of a notifier: a local subclass of Stub is passed to
 * IOIfaceService.registerNotifier, and each incoming transaction 1 has its descriptor token
 * checked, its one string read and passed to onNotify, and an empty success reply written.
 */
package com.belmeno.mgpa.vendor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOIfaceNotifier extends IInterface {
    void onNotify(String msg);

    abstract class Stub extends Binder implements IOIfaceNotifier {
        public Stub() {
            attachInterface(this, "com.oppo.oiface.IOIfaceNotifier");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // If the token in data does not carry this descriptor, enforceInterface throws and
                // onNotify is not called.
                case 1: {
                    data.enforceInterface("com.oppo.oiface.IOIfaceNotifier");
                    String str = data.readString();
                    onNotify(str);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.oppo.oiface.IOIfaceNotifier");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
