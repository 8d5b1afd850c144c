/*
 * Carries the eight server-setting fields of a HostAuth across binder and turns them back into a
 * HostAuth on the other side. The public constructor copies them into final fields, and
 * writeToParcel writes them out. CREATOR rebuilds an instance through the private Parcel
 * constructor, and toHostAuth builds a fresh HostAuth from it. Parcel values carry no names, so
 * the write order and the read order must match field for field.
 */
package com.velnenor.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.emailcommon.provider.HostAuth;

/**
 * The server settings of a host auth in a form that crosses binder (the service validates
 * settings that are not saved yet).
 */
public class HostAuthCompat implements Parcelable {

    private final String mProtocol;
    private final String mAddress;
    private final int mPort;
    private final int mFlags;
    private final String mLogin;
    private final String mPassword;
    private final String mDomain;
    private final String mClientCertAlias;

    /**
     * The eight fields are copied once, here; later changes to hostAuth do not reach this object.
     * hostAuth must not be null, since every line dereferences it.
     */
    public HostAuthCompat(HostAuth hostAuth) {
        mProtocol = hostAuth.mProtocol;
        mAddress = hostAuth.mAddress;
        mPort = hostAuth.mPort;
        mFlags = hostAuth.mFlags;
        mLogin = hostAuth.mLogin;
        mPassword = hostAuth.mPassword;
        mDomain = hostAuth.mDomain;
        mClientCertAlias = hostAuth.mClientCertAlias;
    }

    /**
     * Reads in exactly the order writeToParcel writes: protocol, address, port, flags, login,
     * password, domain, client cert alias. A new field must go in the same place in both methods.
     */
    private HostAuthCompat(Parcel in) {
        mProtocol = in.readString();
        mAddress = in.readString();
        mPort = in.readInt();
        mFlags = in.readInt();
        mLogin = in.readString();
        mPassword = in.readString();
        mDomain = in.readString();
        mClientCertAlias = in.readString();
    }

    /** A new, unsaved host auth with these settings. */
    public HostAuth toHostAuth() {
        // Only these eight fields are set; every other field keeps the value the HostAuth
        // constructor gives it.
        HostAuth hostAuth = new HostAuth();
        hostAuth.mProtocol = mProtocol;
        hostAuth.mAddress = mAddress;
        hostAuth.mPort = mPort;
        hostAuth.mFlags = mFlags;
        hostAuth.mLogin = mLogin;
        hostAuth.mPassword = mPassword;
        hostAuth.mDomain = mDomain;
        hostAuth.mClientCertAlias = mClientCertAlias;
        return hostAuth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProtocol);
        dest.writeString(mAddress);
        dest.writeInt(mPort);
        dest.writeInt(mFlags);
        dest.writeString(mLogin);
        dest.writeString(mPassword);
        dest.writeString(mDomain);
        dest.writeString(mClientCertAlias);
    }

    @Override
    public int describeContents() {
        // 0 because writeToParcel writes only strings and ints, no file descriptors.
        return 0;
    }

    /**
     * The binder stub's validate case uses this to rebuild the argument after reading a non-zero
     * null flag.
     */
    public static final Parcelable.Creator<HostAuthCompat> CREATOR =
            new Parcelable.Creator<HostAuthCompat>() {
                @Override
                public HostAuthCompat createFromParcel(Parcel in) {
                    return new HostAuthCompat(in);
                }

                @Override
                public HostAuthCompat[] newArray(int size) {
                    return new HostAuthCompat[size];
                }
            };
}
