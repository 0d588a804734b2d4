/*
 * Receives one binder call, code 1, carrying two strings and hands them to systemCallBack on the
 * implementing object; any other code falls through to Binder's default handling. The stub
 * registers itself under DESCRIPTOR, so a local lookup of that descriptor returns this same
 * object.
 */
package com.belmeno.mgpa.vendor.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the standard game binder service calls with a type ("thermal", "low_battery", ...) and
 * its value.
 */
public interface SystemCallback extends IInterface {
    void systemCallBack(String type, String value);

    abstract class Stub extends Binder implements SystemCallback {
        static final String DESCRIPTOR = "com.belmeno.gpa.binder.ISystemCallback";
        static final int TRANSACTION_SYSTEM_CALLBACK = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_SYSTEM_CALLBACK) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's interface token is not DESCRIPTOR, before
            // any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // The strings must be read in the order the caller wrote them: type first, then value.
            String type = data.readString();
            systemCallBack(type, data.readString());
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }
}
