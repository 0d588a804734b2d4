package com.belmeno.mgpa.dataforward;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback that IDataForward.registerCallback hands to the data-forward service; the service
 * holds its binder. Its descriptor names the dataforwardsdk package, as IDataForward's does.
 */
public interface IDataCallback extends IInterface {

    String DESCRIPTOR = "com.belmeno.mgpa.dataforwardsdk.IDataCallback";

    abstract class Stub extends Binder implements IDataCallback {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
