/*
 * Finds the server for an e-mail address by sending a plain XML request to a URL the caller
 * chooses, using the user name and password as the login. getBaseUrl and getUrlForAttempt build
 * the URLs a caller tries in turn. A redirect, from an HTTP Location header or from a Redirect
 * element naming another address, is left in mRedirectUrl for the caller to try next.
 * getResultCode runs the request at most once, and getResultBundle turns a success into HostAuth
 * values built from the MobileSync server URL found in the answer.
 */
package com.velnenor.exchange.eas;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.exchange.EasResponse;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Autodiscover: asks the domain of an e-mail address (plain XML over HTTPS) for the address of
 * its Exchange ActiveSync server.
 */
public class EasAutoDiscover extends EasOperation {
    /** Result: the server answered with a redirect; see {@link #getRedirectHost()}. */
    public static final int RESULT_REDIRECT = -101;
    /** Result: authentication failed with the full address as user name. */
    public static final int RESULT_SC_UNAUTHORIZED = -100;
    /** Result: the answer could not be used. */
    public static final int RESULT_BAD_RESPONSE = -102;

    /** Keys of the result bundle. */
    public static final String BUNDLE_ERROR_CODE = "autodiscover_error_code";
    public static final String BUNDLE_HOST_AUTH = "autodiscover_host_auth";

    private static final String REQUEST_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006";
    private static final String RESPONSE_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";

    private final String mUrl;
    private final String mUserName;
    private final String mPassword;
    /**
     * Set by handleRedirect from the Location header, or by handleResponse from a Redirect
     * address; null otherwise.
     */
    private String mRedirectUrl;
    /**
     * URL of the last Server element whose Type was MobileSync; it decides success in both
     * handleResponse and getResultBundle.
     */
    private String mServerUrl;
    private int mResultCode;
    private boolean mDone;

    public EasAutoDiscover(Context context, String url, int attempt, String userName,
            String password) {
        super(context, makeHostAuth(userName, password));
        mUrl = url;
        mUserName = userName;
        mPassword = password;
        setProtocolVersion(DEFAULT_PROTOCOL_VERSION);
    }

    private static HostAuth makeHostAuth(String userName, String password) {
        HostAuth hostAuth = new HostAuth();
        hostAuth.mLogin = userName;
        hostAuth.mPassword = password;
        hostAuth.mFlags = 1;
        return hostAuth;
    }

    /** The domain part of the address (the whole string when it has no '@'). */
    public static String getBaseUrl(String userName) {
        // indexOf gives -1 when there is no '@', so the substring then starts at 0; for
        // name@domain it returns domain.
        return userName.substring(userName.indexOf('@') + 1);
    }

    /** The autodiscover URL for an attempt: first the domain, then autodiscover.domain. */
    public static String getUrlForAttempt(String baseUrl, int attempt) {
        // Attempt 0 uses the domain itself as host; every other attempt number puts
        // 'autodiscover.' in front of it, with the same path.
        String host = attempt == 0 ? baseUrl : "autodiscover." + baseUrl;
        return "https://" + host + "/autodiscover/autodiscover.xml";
    }

    /** Runs the request once and returns its outcome. */
    public int getResultCode() {
        if (!mDone) {
            // Set before the request runs, so later calls return the stored code instead of asking
            // the server again.
            mDone = true;
            mResultCode = performOperation();
        }
        return mResultCode;
    }

    /** The URL to try next after {@link #RESULT_REDIRECT}. */
    public String getRedirectHost() {
        return mRedirectUrl;
    }

    /**
     * The server settings found: error code -1 and the host auth, or only an error code.
     */
    public Bundle getResultBundle() {
        Bundle bundle = new Bundle(2);
        // Calling getResultCode here runs the request if that has not happened yet; a code other
        // than 1, or no server URL, gives only the error entry.
        if (getResultCode() != 1 || mServerUrl == null) {
            bundle.putInt(BUNDLE_ERROR_CODE, RESULT_BAD_RESPONSE);
            return bundle;
        }
        Uri uri = Uri.parse(mServerUrl);
        HostAuth hostAuth = new HostAuth();
        hostAuth.mProtocol = "eas";
        hostAuth.mAddress = uri.getHost();
        // Every scheme but http, including a URL with no scheme, counts as secure.
        boolean ssl = !"http".equalsIgnoreCase(uri.getScheme());
        // getPort is -1 when the URL names no port, so a secure URL falls back to 443 and an http
        // one to 80.
        hostAuth.mPort = uri.getPort() > 0 ? uri.getPort() : ssl ? 443 : 80;
        hostAuth.mFlags = ssl ? 1 : 0;
        hostAuth.mLogin = mUserName;
        hostAuth.mPassword = mPassword;
        bundle.putInt(BUNDLE_ERROR_CODE, -1);
        bundle.putParcelable(BUNDLE_HOST_AUTH, hostAuth.toContentValues());
        return bundle;
    }

    @Override
    protected String getCommand() {
        return "Autodiscover";
    }

    @Override
    protected String getRequestUrl() {
        return mUrl;
    }

    @Override
    protected String getRequestContentType() {
        return "text/xml";
    }

    @Override
    protected boolean addPolicyKeyHeader() {
        return false;
    }

    @Override
    protected HttpEntity getRequestEntity() {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<Autodiscover xmlns=\"" + REQUEST_SCHEMA + "\"><Request>"
                + "<EMailAddress>" + mUserName + "</EMailAddress>"
                + "<AcceptableResponseSchema>" + RESPONSE_SCHEMA + "</AcceptableResponseSchema>"
                + "</Request></Autodiscover>";
        return new ByteArrayEntity(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected int handleRedirect(EasResponse response) {
        String location = response.getHeader("Location");
        if (location == null) {
            return RESULT_BAD_RESPONSE;
        }
        mRedirectUrl = location;
        return RESULT_REDIRECT;
    }

    @Override
    protected int handleHttpError(EasResponse response) {
        if (response.isAuthError()) {
            // Only a user name holding an '@' gets the separate unauthorized result; a bare name
            // gets the general authentication error.
            return mUserName.contains("@") ? RESULT_SC_UNAUTHORIZED : RESULT_AUTHENTICATION_ERROR;
        }
        return RESULT_BAD_RESPONSE;
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        if (response.isEmpty()) {
            return RESULT_BAD_RESPONSE;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(response.getInputStream(), "UTF-8");
            String redirectAddress = null;
            boolean mobileSync = false;
            String url = null;
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Clearing text at each start tag means an end tag sees only text read since
                    // the latest start tag.
                    text = null;
                    if ("Server".equals(parser.getName())) {
                        // Each Server element is judged on its own Type and Url, so values from an
                        // earlier server do not carry into the next.
                        mobileSync = false;
                        url = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if ("Type".equals(name)) {
                        mobileSync = "MobileSync".equals(text);
                    } else if ("Url".equals(name)) {
                        url = text;
                    } else if ("Redirect".equals(name)) {
                        redirectAddress = text;
                    } else if ("Server".equals(name) && mobileSync && url != null) {
                        mServerUrl = url;
                    }
                }
            }
            if (mServerUrl != null) {
                return 1;
            }
            // A found server URL wins over any Redirect; a Redirect value without an '@' is
            // ignored and the answer counts as bad.
            if (redirectAddress != null && redirectAddress.contains("@")) {
                // The redirect address is turned into the attempt-0 URL of its own domain.
                mRedirectUrl = getUrlForAttempt(getBaseUrl(redirectAddress), 0);
                return RESULT_REDIRECT;
            }
        } catch (XmlPullParserException e) {
            // Unparsable XML is logged and falls through to RESULT_BAD_RESPONSE instead of
            // propagating.
            Elog.errorWithThrowable(EasAutoDiscover.class, "Bad autodiscover response", e);
        }
        return RESULT_BAD_RESPONSE;
    }
}
