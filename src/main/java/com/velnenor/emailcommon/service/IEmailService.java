/*
 * Declares the calls a mail service answers across processes and carries each one over binder. A
 * caller gets an IEmailService from Stub.asInterface. In the process that owns the service this is
 * the Stub subclass itself, and calls are direct. Elsewhere it is a Proxy that writes the token
 * and the arguments into a Parcel and sends them under a numbered transaction code, then reads an
 * exception header and any result from the reply. On the serving side onTransact checks the token,
 * reads the arguments in the same order, calls the abstract method and writes the reply. Both
 * sides must agree on every code and on the order and encoding of every argument.
 */
package com.velnenor.emailcommon.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnenor.emailcommon.provider.OofSettings;

/**
 * Binder interface of a mail protocol service (Exchange): account checks, sync, attachment and
 * body loads, search, folders, meeting responses and out-of-office settings (written as the AIDL
 * tool generates it).
 */
public interface IEmailService extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IEmailService {
        /**
         * This token is written first into every request and checked by enforceInterface on
         * receipt. It is also the key under which attachInterface registers the local object, so a
         * token that differs between the two sides makes every call fail the check.
         */
        private static final String DESCRIPTOR = "com.velnenor.emailcommon.service.IEmailService";

        /**
         * The codes count up from IBinder.FIRST_CALL_TRANSACTION, which is 1, so validate is 1 and
         * sync is 1 + 5 = 6. Proxy and stub match a call only by this number, so inserting or
         * reordering an entry changes which method every later number reaches on a peer holding
         * the old table.
         */
        static final int TRANSACTION_validate = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_autoDiscover = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateFolderList = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_loadAttachment = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_fetchMessageBody = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sync = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sync2 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_pushModify = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_sendMail = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_sendMeetingResponse = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sendMeetingResponseWithComments =
                IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_searchMessages = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_createMailFolder = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setLogging = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getApiVersion = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_isNetworkMonitoredAndLimited =
                IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_saveOofSettings = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_retrieveOofSettings = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_deleteExternalAccountPIMData =
                IBinder.FIRST_CALL_TRANSACTION + 18;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
         * returns it. That is what lets asInterface hand back the object itself instead of a proxy
         * within one process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into an IEmailService, generating a proxy if needed. */
        public static IEmailService asInterface(IBinder obj) {
            // A null binder gives a null interface, not a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // In the process that owns the stub this finds the object the constructor registered.
            // For a binder from another process it returns null, and a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEmailService) {
                return (IEmailService) iin;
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
            // Dispatches on the code the proxy sent. Each case first calls enforceInterface, which
            // reads the token and throws SecurityException when it is not DESCRIPTOR; the
            // arguments are read only after that, from the position just past the token.
            switch (code) {
                // The standard query for the interface name carries no token, so it is answered
                // without enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_validate: {
                    data.enforceInterface(DESCRIPTOR);
                    // A Parcelable argument comes with a leading int. 0 means the caller passed
                    // null and nothing follows; any other value means the object's fields follow.
                    // For example, a null HostAuthCompat from the proxy arrives as the single int
                    // 0 and reaches validate as null.
                    HostAuthCompat _arg0 = data.readInt() != 0
                            ? HostAuthCompat.CREATOR.createFromParcel(data) : null;
                    Bundle _result = this.validate(_arg0);
                    // writeNoException goes before any result, because the proxy's readException
                    // reads this header before it reads any value.
                    reply.writeNoException();
                    // A null Bundle result is sent as the int 0 alone. Otherwise it is sent as 1
                    // followed by the Bundle, which the proxy turns back into null or a Bundle.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_autoDiscover: {
                    data.enforceInterface(DESCRIPTOR);
                    // Strings are read in the order the proxy wrote them, user name then password.
                    // Swapping the order on one side only would swap the two values without any
                    // error.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    Bundle _result = this.autoDiscover(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updateFolderList: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    // Void calls still send a reply holding only the exception header. The proxy
                    // therefore waits until the method has returned.
                    this.updateFolderList(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadAttachment: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder. asInterface gives null for a null binder,
                    // the caller's own object when the caller is in this process, or else a proxy
                    // through which the service calls back into the caller.
                    IEmailServiceCallback _arg0 =
                            IEmailServiceCallback.Stub.asInterface(data.readStrongBinder());
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    // Booleans travel as ints: the proxy writes 1 or 0, and any non-zero value
                    // reads as true.
                    boolean _arg3 = data.readInt() != 0;
                    this.loadAttachment(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchMessageBody: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    boolean _arg1 = data.readInt() != 0;
                    this.fetchMessageBody(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sync: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    // Extras use the same null flag as other Parcelables, so a caller that passes
                    // null extras gives the implementation null rather than an empty Bundle.
                    Bundle _arg1 = data.readInt() != 0
                            ? Bundle.CREATOR.createFromParcel(data) : null;
                    int _result = this.sync(_arg0, _arg1);
                    reply.writeNoException();
                    // The int result is written after the no-exception header, matching the
                    // proxy's readException followed by readInt.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sync2: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    Bundle _arg1 = data.readInt() != 0
                            ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The controller binder follows the extras in the parcel, so the whole Bundle
                    // must be read before readStrongBinder, or the read position goes out of step.
                    IInterruptionController _arg2 =
                            IInterruptionController.Stub.asInterface(data.readStrongBinder());
                    int _result = this.sync2(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_pushModify: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    this.pushModify(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMail: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    this.sendMail(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMeetingResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    int _arg1 = data.readInt();
                    this.sendMeetingResponse(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMeetingResponseWithComments: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.sendMeetingResponseWithComments(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_searchMessages: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    // The search parameters sit between the two longs. The destination mailbox id
                    // is read only after the SearchParams body; a null SearchParams is the flag 0
                    // alone.
                    SearchParams _arg1 = data.readInt() != 0
                            ? SearchParams.CREATOR.createFromParcel(data) : null;
                    long _arg2 = data.readLong();
                    int _result = this.searchMessages(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_createMailFolder: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _result = this.createMailFolder(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setLogging: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setLogging(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Takes no arguments, so only the token is checked before the call.
                case TRANSACTION_getApiVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getApiVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isNetworkMonitoredAndLimited: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isNetworkMonitoredAndLimited();
                    reply.writeNoException();
                    // The boolean result goes back as 1 or 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_saveOofSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    // OofSettings uses the same null flag, and a null result Bundle comes back as
                    // 0, as in validate.
                    OofSettings _arg1 = data.readInt() != 0
                            ? OofSettings.CREATOR.createFromParcel(data) : null;
                    Bundle _result = this.saveOofSettings(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_retrieveOofSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    Bundle _result = this.retrieveOofSettings(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_deleteExternalAccountPIMData: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the string comes before the long, which is the order the proxy's
                    // deleteExternalAccountPIMData writes them.
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    this.deleteExternalAccountPIMData(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // A code not handled above goes to Binder's own handling, which returns false for
            // codes it does not know. The call is then reported as not handled, and no result is
            // written.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * This is the client side when the service lives in another process. Every method passes
         * flags 0 to transact, which makes it a two-way call, so the calling thread blocks until
         * the service has run the method and filled the reply.
         */
        private static class Proxy implements IEmailService {
            /**
             * The remote binder; asBinder returns it so that the proxy can itself be written into
             * another parcel.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle validate(HostAuthCompat hostAuthCompat) throws RemoteException {
                // Request and reply come from the Parcel pool. They go back through recycle in the
                // finally block even when transact or readException throws, and neither may be
                // used after that.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because the stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null argument is sent as the single int 0. Otherwise the proxy sends 1 and
                    // then the HostAuthCompat fields in its writeToParcel order.
                    if (hostAuthCompat != null) {
                        _data.writeInt(1);
                        hostAuthCompat.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // If the service process has died, transact throws DeadObjectException, a
                    // RemoteException, and the finally block still recycles both parcels.
                    mRemote.transact(Stub.TRANSACTION_validate, _data, _reply, 0);
                    // Rethrows on this side an exception the service wrote into the reply in place
                    // of writeNoException. Results are read only after this check.
                    _reply.readException();
                    // Reads the flag the stub wrote: 0 returns null, and any other value parses a
                    // Bundle from the rest of the reply.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle autoDiscover(String userName, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userName);
                    _data.writeString(password);
                    mRemote.transact(Stub.TRANSACTION_autoDiscover, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateFolderList(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    mRemote.transact(Stub.TRANSACTION_updateFolderList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void loadAttachment(IEmailServiceCallback cb, long accountId, long attachmentId,
                    boolean background) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback goes as a binder so that the service can call it later. A null
                    // callback writes a null binder, which the stub turns back into null.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeLong(accountId);
                    _data.writeLong(attachmentId);
                    // Written as 1 or 0 to match the stub's readInt() != 0.
                    _data.writeInt(background ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_loadAttachment, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchMessageBody(long messageId,
                    boolean isMetadataBodyFetch) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeInt(isMetadataBodyFetch ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_fetchMessageBody, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sync(long accountId, Bundle syncExtras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    if (syncExtras != null) {
                        _data.writeInt(1);
                        syncExtras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_sync, _data, _reply, 0);
                    _reply.readException();
                    // The int follows the no-exception header; what each value means is up to the
                    // implementation of sync.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sync2(long accountId, Bundle syncExtras,
                    IInterruptionController controller) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // The parcel layout is: token, account id, flag, the Bundle when the flag is
                    // 1, then the controller binder, which is the order the stub reads.
                    if (syncExtras != null) {
                        _data.writeInt(1);
                        syncExtras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null controller is sent as a null binder and reaches the service as null.
                    _data.writeStrongBinder(controller != null ? controller.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_sync2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pushModify(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    mRemote.transact(Stub.TRANSACTION_pushModify, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendMail(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    mRemote.transact(Stub.TRANSACTION_sendMail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendMeetingResponse(long messageId, int response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeInt(response);
                    mRemote.transact(Stub.TRANSACTION_sendMeetingResponse, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendMeetingResponseWithComments(long messageId, int response,
                    String comments) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(messageId);
                    _data.writeInt(response);
                    _data.writeString(comments);
                    // The comment string follows the response value. A null string is written by
                    // writeString and comes back as null from readString.
                    mRemote.transact(Stub.TRANSACTION_sendMeetingResponseWithComments, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int searchMessages(long accountId, SearchParams params,
                    long destMailboxId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // With a null SearchParams, the destination mailbox id comes right after the
                    // flag 0; otherwise it comes after the SearchParams body.
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeLong(destMailboxId);
                    mRemote.transact(Stub.TRANSACTION_searchMessages, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int createMailFolder(long accountId, String parentFolderServerId,
                    String folderName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    _data.writeString(parentFolderServerId);
                    _data.writeString(folderName);
                    mRemote.transact(Stub.TRANSACTION_createMailFolder, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLogging(int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_setLogging, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getApiVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the reply carries the exception header and the int.
                    mRemote.transact(Stub.TRANSACTION_getApiVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isNetworkMonitoredAndLimited() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isNetworkMonitoredAndLimited, _data, _reply,
                            0);
                    _reply.readException();
                    // Any non-zero int reads as true, matching the stub's 1 or 0.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle saveOofSettings(long accountId,
                    OofSettings oofSettings) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    // A null OofSettings is sent as the flag 0 alone, as the stub expects.
                    if (oofSettings != null) {
                        _data.writeInt(1);
                        oofSettings.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_saveOofSettings, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle retrieveOofSettings(long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(accountId);
                    mRemote.transact(Stub.TRANSACTION_retrieveOofSettings, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteExternalAccountPIMData(String emailAddress,
                    long accountId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(emailAddress);
                    _data.writeLong(accountId);
                    // The email address goes before the account id, the order in which the stub
                    // reads them.
                    mRemote.transact(Stub.TRANSACTION_deleteExternalAccountPIMData, _data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * May return null; the leading flag in the reply keeps null apart from an empty Bundle.
     */
    Bundle validate(HostAuthCompat hostAuthCompat) throws RemoteException;

    Bundle autoDiscover(String userName, String password) throws RemoteException;

    void updateFolderList(long accountId) throws RemoteException;

    /**
     * cb may be null and is carried as a binder; background is carried as an int.
     */
    void loadAttachment(IEmailServiceCallback cb, long accountId, long attachmentId,
            boolean background) throws RemoteException;

    void fetchMessageBody(long messageId, boolean isMetadataBodyFetch) throws RemoteException;

    /**
     * syncExtras may be null and then reaches the implementation as null.
     */
    int sync(long accountId, Bundle syncExtras) throws RemoteException;

    /**
     * Takes the same arguments as sync plus a controller binder, which may be null.
     */
    int sync2(long accountId, Bundle syncExtras,
            IInterruptionController controller) throws RemoteException;

    void pushModify(long accountId) throws RemoteException;

    void sendMail(long accountId) throws RemoteException;

    void sendMeetingResponse(long messageId, int response) throws RemoteException;

    void sendMeetingResponseWithComments(long messageId, int response,
            String comments) throws RemoteException;

    int searchMessages(long accountId, SearchParams params,
            long destMailboxId) throws RemoteException;

    /**
     * The parent folder server id and the name are sent in this order as strings, and either may
     * be null.
     */
    int createMailFolder(long accountId, String parentFolderServerId,
            String folderName) throws RemoteException;

    void setLogging(int flags) throws RemoteException;

    int getApiVersion() throws RemoteException;

    boolean isNetworkMonitoredAndLimited() throws RemoteException;

    Bundle saveOofSettings(long accountId, OofSettings oofSettings) throws RemoteException;

    Bundle retrieveOofSettings(long accountId) throws RemoteException;

    void deleteExternalAccountPIMData(String emailAddress, long accountId) throws RemoteException;
}
