/*
 * Defines the Binder contract for a background pre-download service, together with the
 * receiving-side stub that turns incoming transactions into calls on the abstract methods below. A
 * sender's Parcel carries the interface token first, followed by any arguments. onTransact checks
 * that token, reads the arguments in the order they were written, calls the matching method, and
 * for some codes writes a reply. Event callbacks arrive as Binder references and are wrapped
 * through IPreDownloadCallback's stub before being handed to the implementation.
 */
package com.belmeno.tgpa.bgdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBgPreDownloadServer extends IInterface {


    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class BgPreDownloadServerStub extends Binder implements IBgPreDownloadServer {
        /**
         * enforceInterface rejects any Parcel whose token differs from this string, so senders
         * must write exactly the same descriptor.
         */
        private static final String DESCRIPTOR = "com.belmeno.tgpa.bgdownload.IBgPreDownloadServer";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; for example,
         * startPreDownload is FIRST_CALL_TRANSACTION + 1. A sender must use these exact numbers,
         * so reordering them changes the protocol.
         */
        static final int TRANSACTION_getVersion = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startPreDownload = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_pausePreDownload = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_deletePreDownloadFiles = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getPreDownloadFilesInfo = (FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerPreDownloadEventCallback = (FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unregisterPreDownloadEventCallback = (FIRST_CALL_TRANSACTION + 6);

        public BgPreDownloadServerStub() {
            // Attaching the descriptor makes queryLocalInterface on this Binder return this
            // object, so callers in the same process can use it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Stays true for every handled code; for unknown codes, the result from
            // Binder.onTransact is returned instead.
            boolean res = true;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answered with the descriptor alone, without checking a token.
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int version = this.getVersion();
                    // The exception header has to come before the int so that the caller can
                    // consume it before reading the version.
                    reply.writeNoException();
                    reply.writeInt(version);
                    break;
                }
                case TRANSACTION_startPreDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // The JSON string is passed on unparsed and can be null if the sender wrote
                    // null.
                    _arg0 = data.readString();
                    this.startPreDownload(_arg0);
                    break;
                }
                case TRANSACTION_pausePreDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pausePreDownload();
                    break;
                }
                case TRANSACTION_deletePreDownloadFiles: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _arg0;
                    // Produces null when a null array was written; otherwise it produces an array
                    // of the sent length.
                    _arg0 = data.createStringArray();
                    this.deletePreDownloadFiles(_arg0);
                    break;
                }
                case TRANSACTION_getPreDownloadFilesInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    this.getPreDownloadFilesInfo();
                    break;
                }
                case TRANSACTION_registerPreDownloadEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IPreDownloadCallback _arg0;
                    // The Binder becomes either the local callback object or a proxy; a null
                    // Binder becomes a null callback, which is passed through unchanged.
                    _arg0 = IPreDownloadCallback.PreDownloadCallbackStub.asInterface(data.readStrongBinder());
                    this.registerPreDownloadEventCallback(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_unregisterPreDownloadEventCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterPreDownloadEventCallback();
                    reply.writeNoException();
                    break;
                }
                default: {
                    res = super.onTransact(code, data, reply, flags);
                }
            }
            return res;
        }
    }

    /**
     * 获取接口版本号
     */
    public int getVersion();

    /**
     * 开始预下载
     */
    public void startPreDownload(String jsonStr);

    /**
     * 暂停预下载
     */
    public void pausePreDownload();

    /**
     * 删除预下载文件
     */
    public void deletePreDownloadFiles(String[] fileIds);

    /**
     * 获取预下载文件信息
     */
    public void getPreDownloadFilesInfo();

    /**
     * 注册预下载事件回调
     */
    public void registerPreDownloadEventCallback(IPreDownloadCallback callback);

    /**
     * 取消注册预下载事件回调
     */
    public void unregisterPreDownloadEventCallback();
}
