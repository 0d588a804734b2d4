/*
 * Receiving side of an event callback: a local object extends Stub, and for each incoming
 * transaction 1 onTransact checks the descriptor token, reads one string, hands it to onEvent and
 * then writes an empty success reply.
 */
package com.belmeno.mgpa.vendor.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICosaSdkCallback extends IInterface {
    void onEvent(String json);

    abstract class Stub extends Binder implements ICosaSdkCallback {
        public Stub() {
            attachInterface(this, "com.oplus.cosa.gamemanagersdk.ICosaSdkCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction 1 is the only event; INTERFACE_TRANSACTION answers with the descriptor,
            // and every other code falls to Binder's default handling.
            switch (code) {
                case 1: {
                    data.enforceInterface("com.oplus.cosa.gamemanagersdk.ICosaSdkCallback");
                    String str = data.readString();
                    onEvent(str);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.oplus.cosa.gamemanagersdk.ICosaSdkCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
