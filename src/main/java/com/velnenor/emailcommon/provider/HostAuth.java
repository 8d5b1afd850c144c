/*
 * Holds one server's connection settings and maps them to and from the hostauth table, column by
 * column, in CONTENT_PROJECTION order. Callers fill it from a URI string or from setters, and the
 * flag bits are kept in step with the login and credential fields. The OAuth Credential is loaded
 * lazily through its key and, when present, is written before this row so that row can store the
 * Credential's id.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URISyntaxException;

/**
 * The connection settings of one server of an account (incoming or outgoing). Flag bits: 0x1 SSL,
 * 0x2 STARTTLS, 0x4 authenticate, 0x8 trust all certificates, 0x10 OAuth (a Credential holds the
 * tokens).
 */
public final class HostAuth extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse(BASE_URI + "/hostauth");
    /**
     * restore reads columns by position, so this order must match the indexes used there.
     */
    public static final String[] CONTENT_PROJECTION = {
        "_id", "protocol", "address", "port", "flags", "login", "password", "domain",
        "certAlias", "serverCert", "credentialKey"
    };

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public String mClientCertAlias;
    public byte[] mServerCert;
    /**
     * A value of -1, or any value of 0 or less, means no Credential row; getCredential only loads
     * when the key is above 0.
     */
    public long mCredentialKey = -1;
    /**
     * Transient, and never put into toContentValues; it is persisted only through its own save.
     */
    public transient Credential mCredential;
    /** The address of the account, kept while it is set up; not stored. */
    public transient String emailAddress;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
        // A port of -1 stands for the protocol default until setConnection or setFromUri sets one.
        mPort = -1;
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues values) {
        return EmailContent.update(context, baseUri, id, values);
    }

    public int getFlags() {
        return mFlags;
    }

    public void setLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
        // An empty or null login clears the authenticate bit 0x4, and the password is stored
        // either way.
        if (TextUtils.isEmpty(login)) {
            mFlags &= ~0x4;
        } else {
            mFlags |= 0x4;
        }
    }

    public void setAuthentication(boolean authenticate) {
        mFlags = authenticate ? mFlags | 0x4 : mFlags & ~0x4;
    }

    public void setConnection(String protocol, String address, int port, int flags) {
        // Passing null here also clears any client certificate alias that was set before.
        setConnection(protocol, address, port, flags, null);
    }

    /** The connection flags (SSL, TLS, trust all) replace the old ones; the others stay. */
    public void setConnection(String protocol, String address, int port, int flags,
            String clientCertAlias) {
        mProtocol = protocol;
        mAddress = address;
        mPort = port;
        // The mask 0xb covers 0x1, 0x2 and 0x8. For example, old flags 0x15 with new flags 0x2
        // give (0x15 & ~0xb) | 0x2 = 0x14 | 0x2 = 0x16, so the authenticate and OAuth bits
        // survive.
        mFlags = (mFlags & ~0xb) | (flags & 0xb);
        mClientCertAlias = clientCertAlias;
    }

    /**
     * Reads "protocol[+ssl|+tls][+trustallcerts]://[login[:password]@]host[:port]"; a missing or
     * -1 port stays -1 (the protocol default). A string without a scheme is refused.
     */
    public void setFromUri(String uriString) throws URISyntaxException {
        Uri uri = Uri.parse(uriString);
        if (uri.getScheme() == null) {
            throw new URISyntaxException(uriString, "No protocol");
        }
        String[] scheme = uri.getScheme().split("\\+");
        int flags = 0;
        for (int i = 1; i < scheme.length; i++) {
            if ("ssl".equals(scheme[i])) {
                flags |= 0x1;
            } else if ("tls".equals(scheme[i])) {
                flags |= 0x2;
            } else if ("trustallcerts".equals(scheme[i])) {
                flags |= 0x8;
            }
        }
        setConnection(scheme[0], uri.getHost(), uri.getPort(), flags);
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            // Only the first colon splits the pair, so a password may itself contain colons.
            int colon = userInfo.indexOf(':');
            setLogin(colon < 0 ? userInfo : userInfo.substring(0, colon),
                    colon < 0 ? null : userInfo.substring(colon + 1));
        }
    }

    public void setHostAuthFromString(String uriString) throws URISyntaxException {
        setFromUri(uriString);
    }

    public void setStoreUri(String uriString) throws URISyntaxException {
        setFromUri(uriString);
    }

    public Credential getCredential(Context context) {
        // The loaded Credential is cached, so later calls skip the lookup.
        if (mCredential == null && mCredentialKey > 0) {
            mCredential = Credential.restoreCredentialsWithId(context, mCredentialKey);
        }
        return mCredential;
    }

    public Credential getOrCreateCredential(Context context) {
        // The OAuth bit is set even when a fresh, unsaved Credential is made.
        mFlags |= 0x10;
        if (getCredential(context) == null) {
            mCredential = new Credential();
        }
        return mCredential;
    }

    /** Drops the OAuth credential; the row goes when this host auth is saved. */
    public void removeCredential() {
        mFlags &= ~0x10;
        mCredential = null;
        mCredentialKey = -1;
    }

    /** Brings the flags in line with the fields: no login means no authentication. */
    public void refresh() {
        setAuthentication(!TextUtils.isEmpty(mLogin));
        // The OAuth bit is kept while either an in-memory Credential or a stored key exists.
        if (mCredential == null && mCredentialKey <= 0) {
            mFlags &= ~0x10;
        }
    }

    @Override
    public Uri save(Context context) {
        // The Credential is saved first so that its id is known and copied into mCredentialKey
        // before this row is written.
        if (mCredential != null) {
            if (!mCredential.isSaved()) {
                mCredential.save(context);
            } else {
                mCredential.update(context, mCredential.toContentValues());
            }
            mCredentialKey = mCredential.id;
        }
        return super.save(context);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        id = c.getLong(0);
        mProtocol = c.getString(1);
        mAddress = c.getString(2);
        mPort = c.getInt(3);
        mFlags = c.getInt(4);
        mLogin = c.getString(5);
        mPassword = c.getString(6);
        mDomain = c.getString(7);
        mClientCertAlias = c.getString(8);
        mServerCert = c.getBlob(9);
        // Index 0 is the row id, and indexes 1 to 10 follow CONTENT_PROJECTION.
        mCredentialKey = c.getLong(10);
    }

    @Override
    public ContentValues toContentValues() {
        // The id is not put here, and the transient fields are left out.
        ContentValues v = new ContentValues();
        v.put("protocol", mProtocol);
        v.put("address", mAddress);
        v.put("port", mPort);
        v.put("flags", mFlags);
        v.put("login", mLogin);
        v.put("password", mPassword);
        v.put("domain", mDomain);
        v.put("certAlias", mClientCertAlias);
        v.put("serverCert", mServerCert);
        v.put("credentialKey", mCredentialKey);
        return v;
    }
}
