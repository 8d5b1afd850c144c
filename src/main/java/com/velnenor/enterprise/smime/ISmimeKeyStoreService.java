/*
 * Defines the binder contract for a remote store of keys and certificates looked up by alias:
 * listing the aliases, fetching one certificate, a certificate chain or a private key. Stub runs
 * in the serving process and turns each incoming transaction code into a call on its own abstract
 * methods, writing the result into the reply parcel. Proxy runs in the caller and turns each
 * method call into the matching transaction on a remote IBinder. Both sides must agree on the
 * codes 1 to 4, on the descriptor token that comes first in every request, and on the reply
 * layout: an exception header, then either a list or a 1/0 presence flag followed by the object.
 */
package com.velnenor.enterprise.smime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISmimeKeyStoreService extends IInterface {
  /**
   * Server-side base: a concrete service extends it and implements the four methods, and
   * onTransact routes incoming calls to them.
   */
  static abstract class Stub extends Binder implements ISmimeKeyStoreService {
    private static final String DESCRIPTOR = "com.velnenor.enterprise.smime.ISmimeKeyStoreService";
    /**
     * Proxy passes these same numbers as literals to transact, so changing one code means changing
     * both sides.
     */
    static final int TRANSACTION_getAliases = 4;
    static final int TRANSACTION_getCertificateChainFromAlias = 1;
    static final int TRANSACTION_getCertificateFromAlias = 3;
    static final int TRANSACTION_getPrivateKey = 2;

    public Stub() {
      // Registers this object as the local implementation, so asInterface in the same process
      // finds it through queryLocalInterface and skips parcelling.
      attachInterface(this, "com.velnenor.enterprise.smime.ISmimeKeyStoreService");
    }

    public static ISmimeKeyStoreService asInterface(IBinder binder) {
      if (binder == null)
        return null;
      // A binder from the same process yields the Stub itself, so calls on it are direct; any
      // other binder is wrapped in a Proxy and each call is marshalled.
      IInterface iin = binder.queryLocalInterface("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
      if ((iin != null) && ((iin instanceof ISmimeKeyStoreService)))
        return (ISmimeKeyStoreService)iin;
      return new Proxy(binder);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
        boolean result;
        switch (code) {
            // Descriptor query: the reply holds only the descriptor string, with no exception
            // header and no interface check.
            case 1598968902:
                reply.writeString("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
                result = true;
                break;
            case 0x1:
                // Rejects a request whose leading token differs from this descriptor, and moves
                // the read position past the token so that readString returns the alias.
                data.enforceInterface("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
                List<X509ParcelableCertificate> certs = getCertificateChainFromAlias(data.readString());
                reply.writeNoException();
                // Proxy reads this back with createTypedArrayList and the certificate CREATOR, so
                // both sides must use the typed-list format.
                reply.writeTypedList(certs);
                result = true;
                break;
            case 0x2:
                data.enforceInterface("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
                ParcelablePrivateKey key = getPrivateKey(data.readString());
                reply.writeNoException();
                // Presence flag: 1 followed by the key's own parcel form, or 0 alone when the
                // service returned null; Proxy reads the flag before it reads any object.
                if (key != null) {
                    reply.writeInt(1);
                    key.writeToParcel(reply, 1);
                    result = true;
                break;
                }
                reply.writeInt(0);
                result = true;
                break;
            case 0x3:
                data.enforceInterface("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
                X509ParcelableCertificate certificate = getCertificateFromAlias(data.readString());
                reply.writeNoException();
                // Same 1/0 presence layout as the key reply, followed here by the certificate's
                // encoded form.
                if (certificate != null) {
                    reply.writeInt(1);
                    certificate.writeToParcel(reply, 1);
                    return true;
                }
                reply.writeInt(0);
                result = true;
                break;
            case 0x4:
                data.enforceInterface("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
                List<String> aliases = getAliases();
                reply.writeNoException();
                reply.writeStringList(aliases);
                result = true;
                break;
            // Codes not listed above go to Binder's default handling.
            default:
                result = super.onTransact(code, data, reply, flags);
        }

        return result;
    }

    /**
     * Client side: holds the remote binder and turns each method into one blocking transact call
     * with flags 0.
     */
    private static class Proxy implements ISmimeKeyStoreService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public List<String> getAliases()
        throws RemoteException {
        List<String> listAliases = null;
        // Both parcels come from the pool and are recycled in finally, so they are released even
        // when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
          this.mRemote.transact(4, data, reply, 0);
          // Rethrows an exception reported by the serving side before any payload is read.
          reply.readException();
          listAliases = reply.createStringArrayList();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return listAliases;
      }

      public List<X509ParcelableCertificate> getCertificateChainFromAlias(String alias)
              throws RemoteException {
          List<X509ParcelableCertificate> certs = null;
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
              data.writeInterfaceToken("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
              // The alias goes after the token, the same order in which Stub reads them.
              data.writeString(alias);
              this.mRemote.transact(1, data, reply, 0);
              reply.readException();
              certs = reply.createTypedArrayList(X509ParcelableCertificate.CREATOR);
          } finally {
              reply.recycle();
              data.recycle();
          }
          return certs;
      }

      public X509ParcelableCertificate getCertificateFromAlias(String alias)
              throws RemoteException {
          X509ParcelableCertificate certificate = null;
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
              data.writeInterfaceToken("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
              data.writeString(alias);
              this.mRemote.transact(3, data, reply, 0);
              reply.readException();
              // A flag of 0 means the service had no certificate, so null is returned and nothing
              // more is read.
              if (reply.readInt() != 0) {
                  certificate = (X509ParcelableCertificate) X509ParcelableCertificate.CREATOR.createFromParcel(reply);
              }
          } finally {
              reply.recycle();
              data.recycle();
          }
          return certificate;
      }

      /**
       * The same descriptor this proxy writes as the interface token of every request.
       */
      public String getInterfaceDescriptor() {
        return "com.velnenor.enterprise.smime.ISmimeKeyStoreService";
      }

      public ParcelablePrivateKey getPrivateKey(String alias)
              throws RemoteException {
          ParcelablePrivateKey key = null;
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
              data.writeInterfaceToken("com.velnenor.enterprise.smime.ISmimeKeyStoreService");
              data.writeString(alias);
              this.mRemote.transact(2, data, reply, 0);
              reply.readException();
              if (reply.readInt() != 0) {
                  // The CREATOR rebuilds the key by reading it back through Java serialization.
                  key = ParcelablePrivateKey.CREATOR.createFromParcel(reply);
              }
          } finally {
              reply.recycle();
              data.recycle();
          }
          return key;
      }
    }
  }

  public List<String> getAliases() throws RemoteException;
  public List<X509ParcelableCertificate> getCertificateChainFromAlias(String alias)
      throws RemoteException;
  
  public X509ParcelableCertificate getCertificateFromAlias(String alias)
      throws RemoteException;
  
  public ParcelablePrivateKey getPrivateKey(String alias)
      throws RemoteException;
 
}
