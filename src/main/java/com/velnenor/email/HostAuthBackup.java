/*
 * Keeps a serializable copy of host connection settings, read by column position from a cursor
 * row, and rebuilds a HostAuth from it. Call readFromCursor first to fill the fields; toHostAuth
 * then copies every field, password included, onto a new object.
 */
package com.velnenor.email;

import android.database.Cursor;

import com.velnenor.emailcommon.provider.HostAuth;

import java.io.Serializable;

class HostAuthBackup implements Serializable {

    /**
     * Kept fixed so serialized backups stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 9037233224480266593L;

    private String mProtocol;

    private String mAddress;

    private int mPort;

    private int mFlags;

    private String mLogin;

    /**
     * readFromCursor never sets this, so it keeps its initial value.
     */
    private String mPassword = "";

    private String mDomain;

    private String mClientCertAlias;

    /**
     * Reads columns 1 to 5, 7 and 8 by position and skips columns 0 and 6, so the projection must
     * use this order; returns this for chaining.
     */
    public HostAuthBackup readFromCursor(Cursor c) {
        this.mProtocol = c.getString(1);

        this.mAddress = c.getString(2);

        this.mPort = c.getInt(3);

        this.mFlags = c.getInt(4);

        this.mLogin = c.getString(5);

        this.mDomain = c.getString(7);

        this.mClientCertAlias = c.getString(8);

        return this;
    }

    /**
     * Each call builds a new HostAuth, and fields not copied here keep HostAuth's defaults.
     */
    public HostAuth toHostAuth() {
        HostAuth hostAuth = new HostAuth();

        hostAuth.mProtocol = this.mProtocol;
        hostAuth.mAddress = this.mAddress;
        hostAuth.mPort = this.mPort;
        hostAuth.mFlags = this.mFlags;
        hostAuth.mLogin = this.mLogin;
        hostAuth.mPassword = this.mPassword;
        hostAuth.mDomain = this.mDomain;
        hostAuth.mClientCertAlias = this.mClientCertAlias;

        return hostAuth;
    }

    public String getProtocol() {
        return mProtocol;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("[mProtocol: ").append(mProtocol).append("]")
                .append("[mAddress: ").append(mAddress).append("]")
                .append("[mPort: ").append(mPort).append("]")
                .append("[mFlags: ").append(mFlags).append("]")
                .append("[mLogin: ").append(mLogin).append("]")
                .append("[mPassword: ").append(mPassword).append("]")
                .append("[mDomain: ").append(mDomain).append("]")
                .append("[mClientCertAlias: ").append(mClientCertAlias).append("]")
                .toString();
    }
}
