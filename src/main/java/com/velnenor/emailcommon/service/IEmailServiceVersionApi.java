/*
 * Carries one synchronous call that asks a mail service for its API version as an int. A caller
 * passes a binder to asInterface and gets either the local Stub or a Proxy. The Proxy writes the
 * interface token and sends the transaction. On the service side, onTransact checks the token,
 * calls getApiVersion and writes a no-exception header followed by the int. The Proxy reads those
 * two values in the same order.
 */
package com.velnenor.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that tells the version of a mail service's API without binding to the
 * service itself (written as the AIDL tool generates it).
 */
public interface IEmailServiceVersionApi extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IEmailServiceVersionApi {
        private static final String DESCRIPTOR =
                "com.velnenor.emailcommon.service.IEmailServiceVersionApi";
        /**
         * The Proxy sends this code and onTransact matches on it, so both sides must use this
         * constant.
         */
        static final int TRANSACTION_getApiVersion = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into the interface, generating a proxy if needed. */
        public static IEmailServiceVersionApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, it returns the Stub itself, so calls go
            // straight to the object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEmailServiceVersionApi) {
                return (IEmailServiceVersionApi) iin;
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
                case TRANSACTION_getApiVersion:
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getApiVersion();
                    // The Proxy's readException consumes this header before reading the result, so
                    // it must come before the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEmailServiceVersionApi {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getApiVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: the caller blocks until the reply is
                    // filled, unlike a one-way call.
                    mRemote.transact(TRANSACTION_getApiVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    int getApiVersion() throws RemoteException;
}
