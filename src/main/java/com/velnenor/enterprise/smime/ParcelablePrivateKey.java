/*
 * Wraps a PrivateKey so that it can be carried in a Parcel: writeToParcel writes the key as a
 * Java-serialized object, and the Parcel constructor called by CREATOR reads it back. The
 * receiving side must have compatible key classes, or the deserialization fails.
 */
package com.velnenor.enterprise.smime;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.PrivateKey;

public class ParcelablePrivateKey implements Parcelable {
  public static final Parcelable.Creator<ParcelablePrivateKey> CREATOR = new Parcelable.Creator<ParcelablePrivateKey>() {

      @Override
      public ParcelablePrivateKey createFromParcel(Parcel source) {
          return new ParcelablePrivateKey(source);
      }

      @Override
      public ParcelablePrivateKey[] newArray(int size) {
          return new ParcelablePrivateKey[size];
      }
  };
  PrivateKey mPrivateKey;

  protected ParcelablePrivateKey(Parcel in) {
      mPrivateKey = ((PrivateKey)in.readSerializable());
  }

  public ParcelablePrivateKey(PrivateKey key) {
      mPrivateKey = key;
  }

  public int describeContents() {
      return 0;
  }

  public PrivateKey getPrivateKey() {
      return mPrivateKey;
  }

  public void writeToParcel(Parcel dest, int flags) {
      dest.writeSerializable(mPrivateKey);
  }
}
