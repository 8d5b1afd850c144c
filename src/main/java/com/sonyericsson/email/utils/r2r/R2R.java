package com.sonyericsson.email.utils.r2r;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sonyericsson.email.utils.customization.AccountData;
import com.velnenor.mail.log.Elog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Utility class to fetch settings information from the "Ready To Run" service.
 */
public class R2R implements Callable {

    /**
     * A cached pool runs each request on its own thread, so a blocked request does not delay the
     * next one.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final AccountData accountData;

    private final Context context;

    /**
     * Creates a new instance.
     *
     * @param context the context instance.
     * @param accountData The account data.
     */
    private R2R(Context context, AccountData accountData) {
        this.context = context;
        this.accountData = accountData;
    }

    /**
     * Sends a message to the R2R server and returns it's reply.
     *
     * @param url The URL to send to.
     * @return The reply.
     * The server might not reply any message at all. Then this will return null.
     */
    private InputStream fetchSettingsStream(URL url) {
        InputStream ret = null;

        HttpURLConnection conn = null;
        Random rnd = new Random();
        int responseCode = -1;
        // At most five attempts (retry 0 to 4). The loop ends on 200, 400 or 404, or when the
        // worker is interrupted by the cancel in requestSettings.
        for (int retry = 0; shouldRetry(responseCode, retry) && isNotInterrupted(); retry++) {
            if (retry != 0) {
                // Backoff in milliseconds doubles per retry plus 0 to 1000 ms jitter: retry 1
                // waits 1000 to 2000 ms, retry 2 waits 2000 to 3000 ms, retry 4 waits 8000 to 9000
                // ms.
                long retryDelay = (long)(1 << (retry - 1)) * 1000L + rnd.nextInt(1001);
                Elog.info(R2R.class, "Perform retry " + retry + " after " + retryDelay + " seconds");
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e1) {
                    // Keep the interrupt so that the retry loop stops.
                    Thread.currentThread().interrupt();
                }
            }
            try {
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    Elog.info(R2R.class, "R2R open connection to url: " + url);
                    if (conn == null) {
                        // The finally block still runs and the retry count still advances, so a
                        // null connection uses up one attempt.
                        continue;
                    } else {
                        // Socket IO ignores interrupts, so each connect and read is bounded by
                        // the same 30 s used for the whole request.
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);
                        responseCode = conn.getResponseCode();
                        Elog.info(R2R.class, "R2R response code: " + responseCode);
                    }
                    // A 200 whose Content-Type is not XML leaves responseCode at 200, so the loop
                    // ends without a retry and null is returned.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Sanity test of the contents.
                        boolean hasContentLength = conn.getContentLength() > 0;
                        boolean hasTransferEncoding = conn
                                .getHeaderField("Transfer-Encoding") != null;

                        if (hasContentLength || hasTransferEncoding) {
                            // Check that the resulting Content-Type is sane.
                            String contentType = conn.getContentType();
                            if (contentType != null
                                    && (contentType.contains("application/xml") || contentType
                                            .contains("text/xml"))) {
                                ret = conn.getInputStream();
                                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                                    // Decode gzip'd messages.
                                    ret = new GZIPInputStream(ret);
                                }
                                // The body is buffered in memory because the finally block
                                // disconnects the connection, which would invalidate a stream
                                // handed back directly.
                                ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                                IOUtils.copy(ret, tmp);
                                ret = new ByteArrayInputStream(tmp.toByteArray());
                                break;
                            }
                        } else {
                            // Resetting the code to -1 makes shouldRetry try again even though the
                            // server answered 200.
                            Elog.info(R2R.class, "R2R: No content found in this message");
                            // Retry, the response had no content.
                            responseCode = -1;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Elog.printError(R2R.class, "R2R connection timeout " + e.getMessage());
                } catch (IOException e) {
                    Elog.printError(R2R.class, "R2R response code: " + responseCode + ", msg: " + e.toString());
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return ret;
    }

    /**
     * Check it should try another retry
     *
     * @param status http status code
     * @param retryCount number of attempts made so far
     * @return true if should perform retries
     */
    private boolean shouldRetry(int status, int retryCount) {
        // 400 and 404 are treated as final answers, so retrying them would not help. Any other
        // code, or -1 for no usable answer, is retried while fewer than five attempts have been
        // made.
        return status != HttpURLConnection.HTTP_OK
                && status != HttpURLConnection.HTTP_BAD_REQUEST
                && status != HttpURLConnection.HTTP_NOT_FOUND
                && retryCount < 5;
    }

    /**
     * Extracts the settings based on the email address in the specified account data.
     *
     * @param context The application context.
     * @param accountData The AccountData instance which settings will be populated.
     * @return True if settings was found, false if not. Note that EAS needs no outgoing settings.
     */
    public static boolean requestSettings(Context context, AccountData accountData) {
        final R2R r2r = new R2R(context, accountData);

        Boolean result = null;
        Future<Boolean> future = executor.submit(r2r);
        try {
            // The whole fetch, including retries and backoff, must finish within 30 s. On timeout,
            // cancel(true) interrupts the worker, and the retry loop checks for that.
            result = future.get(30000/*wait for 30 sec*/, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Elog.error(R2R.class, "Cancel R2R " + e.toString());
            future.cancel(true);
        } catch (ExecutionException e) {
            Elog.error(R2R.class, "Cancel R2R " + e.toString());
            future.cancel(true);
        } catch (TimeoutException e) {
            Elog.error(R2R.class, "Cancel R2R " + e.toString());
            future.cancel(true);
        }

        // A timeout, an interrupt or a failure in the worker leaves result null, which is reported
        // as false.
        return result == null ? false : result.booleanValue();
    }

    /**
     * @return true unless the current thread has been interrupted.
     */
    private boolean isNotInterrupted() {
        return !Thread.currentThread().isInterrupted();
    }

    /**
     * Constructs the URL to the setting resource.
     *
     * @return The URL to the setting resource.
     */
    private URL buildSettingsUrl() {
        List<NameValuePair> params = buildQueryParams();
        StringBuilder sb = new StringBuilder("https://update.example/restr2r/email?");
        boolean first = true;
        for (NameValuePair pair : params) {
            // Parameters with a null or empty value are left out of the query. For example, a null
            // email domain is simply not sent.
            if(!TextUtils.isEmpty(pair.getValue())) {
                if (!first) {
                    sb.append("&");
                } else {
                  first = false;
                }
                // Only spname and model are URL-encoded beforehand. The other values are appended
                // exactly as they are.
                sb.append(pair.toString());
            }
        }
        URL url = null;
        try {
            String urlText = sb.toString();
            if (!TextUtils.isEmpty(urlText)) {
                url = new URL(urlText);
            }
        } catch (MalformedURLException e) {
            Elog.error(R2R.class, "Could not create URL " + e.toString());
        }
        return url;
    }

    /**
     * Constructs the parameters for the URL query.
     * The returned list of parameters includes parameters based on the phone configuration.
     *
     * @return A list of NameValuePair objects.
     */
    private List<NameValuePair> buildQueryParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The mcc, mnc and spname parameters are sent only when the SIM is ready.
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                // mcc & mnc
                String simOperator = tm.getSimOperator();
                if (simOperator != null && simOperator.length() >= 3) {
                    // The operator string holds a 3-digit MCC followed by the MNC, so "123456"
                    // gives mcc "123" and mnc "456". A 3-character string gives an empty MNC,
                    // which is then dropped from the query.
                    String mcc = simOperator.substring(0, 3);
                    String mnc = simOperator.substring(3);
                    params.add(new BasicNameValuePair("mcc", mcc));
                    params.add(new BasicNameValuePair("mnc", mnc));
                }

                // SPNAME:
                try {
                    String simOperatorName = URLEncoder.encode(tm.getSimOperatorName(), "UTF-8");
                    params.add(new BasicNameValuePair("spname", simOperatorName));
                } catch (UnsupportedEncodingException e) {
                    // Simply not add this extra information if something went wrong.
                }
            }
            int phoneType = tm.getPhoneType();
            String networkOp = tm.getNetworkOperator();
            // The network operator is not reported on CDMA phones.
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA && networkOp != null
                    && networkOp.length() >= 3) {
                String mcc = networkOp.substring(0, 3);
                String mnc = networkOp.substring(3);
                params.add(new BasicNameValuePair("cmcc", mcc));
                params.add(new BasicNameValuePair("cmnc", mnc));
            }
        }

        // EMAILDOMAIN:
        String domain = accountData.getEmailDomain();
        params.add(new BasicNameValuePair("emaildomain", domain));

        // MODEL:
        try {
            String model = URLEncoder.encode(Build.MODEL, "UTF-8");
            params.add(new BasicNameValuePair("model", model));
        } catch (UnsupportedEncodingException e) {
            // Simply not add this extra information if something went wrong.
        }

        // PROTOCOL:
        params.add(new BasicNameValuePair("protocol", "3.0"));

        return params;
    }

    /**
     * Method used to fetch R2R settings and apply them to the accountData.
     *
     * @return true if settings was found, false otherwise.
     */
    public Boolean applySettings() {
        boolean result = false;
        URL url = buildSettingsUrl();
        InputStream in = null;
        R2RParser.EmailR2RSettings settings = null;
        try {
            if (url != null) {
                in = fetchSettingsStream(url);
            }
            if (in != null) {
                settings = R2RParser.getInstance().parse(in);
            }
            if (settings != null) {
                R2RParser.EmailR2RSettings.Configuration config = settings.getIncoming();
                if (config != null) {
                    // Incoming fields are written to accountData before the outgoing check, so
                    // they stay set even when false is returned.
                    accountData.setIncomingHost(config.host);
                    accountData.setIncomingSecurity(config.security);
                    // protocol
                    accountData.setIncomingProtocol(config.protocol);
                    // port
                    accountData.setIncomingPort(config.port);
                    // setUserEmailAddress
                    accountData.setUserEmailAddress("email-address".equals(config.userNameFormat));
                    // setUserAccessDomain
                    accountData.setUserAccessDomain("access-domain\\username".equals(config.userNameFormat));
                    // setIncomingUserName
                    if (!TextUtils.isEmpty(config.userName)) {
                        accountData.setIncomingUserName(config.userName);
                    }
                    boolean settingsComplete = true;
                    // EAS needs no outgoing settings. For any other protocol the result is true
                    // only if outgoing settings are present too.
                    if (!config.protocol.equals("eas")) {
                        // Outbound
                        settingsComplete = false;
                        config = settings.getOutgoing();
                        if (config != null) {
                            accountData.setOutgoingHost(config.host);
                            accountData.setOutgoingSecurity(config.security);
                            accountData.setOutgoingPort(config.port);
                            accountData.setOutgoingAuthentication(config.authentication);
                            // setOutgoingUserEmailAddress
                            accountData.setOutgoingUserEmailAddress("email-address".equals(config.userNameFormat));
                            settingsComplete = true;
                        }
                    }
                    result = settingsComplete;
                }
            }
        } catch (Throwable e) {
            Elog.error(R2R.class, "Error reading Ready to Run:" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return result;
    }

    @Override
    public Object call() {
        // Run by the executor in requestSettings. It returns the Boolean that the Future there is
        // typed for.
        return applySettings();
    }
}
