/*
 * Defines a one-method Binder callback that delivers event name and message string pairs across
 * processes. On the receiving side, the stub checks the interface token, reads the two strings in
 * the order the proxy writes them, and calls onEvent. asInterface returns either the local stub
 * itself or a proxy that marshals each call over the IBinder. The proxy and the stub share only
 * the descriptor and the transaction code, and these must match on both ends.
 */
package com.belmeno.tgpa.bgdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPreDownloadCallback extends IInterface {
    public abstract void onEvent(String name, String message) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class PreDownloadCallbackStub extends Binder implements IPreDownloadCallback {
        private static final String DESCRIPTOR = "com.belmeno.tgpa.bgdownload.IPreDownloadCallback";
        /**
         * This is the only custom code; every other code falls through to Binder's default
         * handling.
         */
        static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public PreDownloadCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // The read order has to mirror the proxy's write order: name first, then
                    // message.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onEvent(_arg0, _arg1);
                    // Writing an empty exception header lets the proxy's readException return
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Cast an IBinder object into an IPreDownloadCallback interface,
         * generating a proxy if needed.
         */
        public static IPreDownloadCallback asInterface(IBinder obj) {
            // A null Binder yields a null callback instead of a proxy wrapping null.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null result means the Binder lives in this process, so it is returned directly
            // and calls skip Parcel marshalling.
            if (((iin != null) && (iin instanceof IPreDownloadCallback))) {
                return ((IPreDownloadCallback) iin);
            }
            // Any other Binder, usually one from another process, gets a proxy that forwards
            // onEvent as a transaction.
            return new PreDownloadCallbackProxy(obj);
        }

        private static class PreDownloadCallbackProxy implements IPreDownloadCallback {
            /**
             * The Binder that every call is sent through, returned unchanged by asBinder.
             */
            private IBinder remote;

            PreDownloadCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }


            @Override
            public void onEvent(String name, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written before the arguments, because the stub's
                    // enforceInterface reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(message);
                    // With flags set to 0 the call is synchronous and blocks until the receiver's
                    // onTransact has finished.
                    remote.transact(TRANSACTION_onEvent, _data, _reply, 0);
                    // Rethrows any exception the receiver wrote into the reply; an empty header
                    // returns without throwing.
                    _reply.readException();
                } finally {
                    // Because this runs in finally, both parcels go back to the pool even when
                    // transact throws RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
