package com.velnenor.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which a mail service reports the progress of an attachment load
 * (written as the AIDL tool generates it; the call is one-way).
 */
public interface IEmailServiceCallback extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IEmailServiceCallback {
        private static final String DESCRIPTOR =
                "com.velnenor.emailcommon.service.IEmailServiceCallback";
        static final int TRANSACTION_loadAttachmentStatus = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into an IEmailServiceCallback, generating a proxy if needed. */
        public static IEmailServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEmailServiceCallback) {
                return (IEmailServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_loadAttachmentStatus:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    long _arg1 = data.readLong();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    this.loadAttachmentStatus(_arg0, _arg1, _arg2, _arg3);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEmailServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void loadAttachmentStatus(long messageId, long attachmentId, int statusCode,
                    int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeLong(attachmentId);
                    _data.writeInt(statusCode);
                    _data.writeInt(progress);
                    mRemote.transact(TRANSACTION_loadAttachmentStatus, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Reports the state of an attachment load: a status code (0 done, 1 in progress, others
     * errors as EmailServiceStatus names them) and the progress in percent.
     */
    void loadAttachmentStatus(long messageId, long attachmentId, int statusCode, int progress)
            throws RemoteException;
}
