/*
 * Carries two synchronous, argument-less calls that let a running sync tell its caller when it may
 * or may not be interrupted. asInterface gives the caller either the local Stub or a Proxy. The
 * Proxy routes both methods through one helper that differs only in the transaction code. The
 * Stub's onTransact checks the interface token, runs the matching method and writes a no-exception
 * header that the Proxy's readException consumes. Proxy and Stub must share these codes, or a call
 * would run the wrong method.
 */
package com.velnenor.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a running sync tells its caller when it may be interrupted
 * (written as the AIDL tool generates it).
 */
public interface IInterruptionController extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IInterruptionController {
        private static final String DESCRIPTOR =
                "com.velnenor.emailcommon.service.IInterruptionController";
        static final int TRANSACTION_allowInterruption = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The second method takes the next code after FIRST_CALL_TRANSACTION, so each method maps
         * to exactly one code.
         */
        static final int TRANSACTION_preventInterruption = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into the interface, generating a proxy if needed. */
        public static IInterruptionController asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, it returns the Stub itself, so calls go
            // straight to the object.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInterruptionController) {
                return (IInterruptionController) iin;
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
                case TRANSACTION_allowInterruption:
                    data.enforceInterface(DESCRIPTOR);
                    this.allowInterruption();
                    // The Proxy calls readException even though these methods return nothing, so
                    // this header must still be written.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_preventInterruption:
                    data.enforceInterface(DESCRIPTOR);
                    this.preventInterruption();
                    reply.writeNoException();
                    return true;
            }
            // Any code this interface does not define falls through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IInterruptionController {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void allowInterruption() throws RemoteException {
                call(TRANSACTION_allowInterruption);
            }

            @Override
            public void preventInterruption() throws RemoteException {
                call(TRANSACTION_preventInterruption);
            }

            /**
             * Flags 0 makes the caller block until the other side has run the method.
             * readException rethrows a failure that the remote side reported.
             */
            private void call(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void allowInterruption() throws RemoteException;

    void preventInterruption() throws RemoteException;
}
