/*
 * Carries an X509Certificate across a Parcel as its encoded bytes. writeToParcel writes the length
 * of the encoding and then the byte array. The Parcel constructor called by CREATOR reads that
 * length, fills an array of that size, and rebuilds the certificate with an X.509
 * CertificateFactory. Decoding failures are only logged and leave mCertificate null instead of
 * throwing.
 */
package com.velnenor.enterprise.smime;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509ParcelableCertificate implements Parcelable {
  public static final Parcelable.Creator<X509ParcelableCertificate> CREATOR = new Parcelable.Creator<X509ParcelableCertificate>()
  {
      @Override
      public X509ParcelableCertificate createFromParcel(Parcel source) {
          return new X509ParcelableCertificate(source);
      }

      @Override
      public X509ParcelableCertificate[] newArray(int size) {
          return new X509ParcelableCertificate[size];
      }
  };
  private static final String TAG = "X509ParcelableCertifica";
  X509Certificate mCertificate;

  protected X509ParcelableCertificate(Parcel in)
  {
      try {
          CertificateFactory factory = CertificateFactory.getInstance("X.509");
          // The length prefix sizes the array that readByteArray then fills, so the two writes in
          // writeToParcel must stay in this order; for example, a 900-byte encoding arrives as 900
          // followed by the array.
          byte[] encoded = new byte[in.readInt()];
          in.readByteArray(encoded);
          ByteArrayInputStream stream = new ByteArrayInputStream(encoded);
          try {
              this.mCertificate = ((X509Certificate)factory.generateCertificate(stream));
          } catch (CertificateException e) {
              // A parse failure is logged and leaves mCertificate null, so getCertificate can
              // return null for an object read from a parcel.
              Log.d(TAG, "Could not generateCertificate", e);
          }
          finally {
              try {
                  // Closing a byte-array stream only releases it; any IOException is logged and
                  // ignored.
                  stream.close();
              } catch (IOException e) {
                  Log.d(TAG, "X509ParcelableCertificate: ", e);
              }
          }
      } catch (CertificateException e) {
          Log.d(TAG, "Could not create CertificateFactory", e);
      }
  }

  public X509ParcelableCertificate(X509Certificate certificate)
  {
      this.mCertificate = certificate;
  }

  public int describeContents()
  {
      return 0;
  }

  public X509Certificate getCertificate() {
      return this.mCertificate;
  }

  public String toString() {
      return "X509ParcelableCertificate{mCertificate=" + this.mCertificate + "}";
  }

  public void writeToParcel(Parcel dest, int flags)
  {
      // Starts empty so that a failed getEncoded still writes a readable record: length 0 and an
      // empty array.
      byte[] encoded = new byte[0];
      try {
          encoded = this.mCertificate.getEncoded();
      } catch (CertificateEncodingException e) {
          Log.d(TAG, "Could not getEncoded certificate", e);
      }
      dest.writeInt(encoded.length);
      dest.writeByteArray(encoded);
  }
}
