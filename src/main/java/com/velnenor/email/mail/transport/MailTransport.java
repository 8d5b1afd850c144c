package com.velnenor.email.mail.transport;

import com.velnenor.email.PeekableInputStream;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.mail.log.Elog;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The connection of a store or sender to its server: a socket to the host auth's address and
 * port, with TLS from the start (flag 1) or after the protocol's STARTTLS (flag 2), trusting any
 * certificate when flag 8 is set. Reads and writes CRLF-terminated lines.
 */
public class MailTransport {

    public static final int FLAG_SSL = 1;
    public static final int FLAG_TLS = 2;
    public static final int FLAG_AUTHENTICATE = 4;
    public static final int FLAG_TRUST_ALL = 8;

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 60 * 1000;

    private final String mDebugLabel;
    private final String mHost;
    private final int mPort;
    private final int mFlags;
    private Socket mSocket;
    private PeekableInputStream mIn;
    private OutputStream mOut;

    /** The default ports are for a host auth whose port is not set (-1). */
    public MailTransport(String debugLabel, HostAuth hostAuth, int defaultPort,
            int defaultSslPort) {
        mDebugLabel = debugLabel;
        mHost = hostAuth.mAddress;
        mFlags = hostAuth.mFlags;
        mPort = hostAuth.mPort > 0 ? hostAuth.mPort
                : (mFlags & FLAG_SSL) != 0 ? defaultSslPort : defaultPort;
    }

    public String getHost() {
        return mHost;
    }

    public boolean canTryTls() {
        return (mFlags & FLAG_TLS) != 0;
    }

    /** Connects, with TLS at once when the host auth asks for SSL. */
    public void open() throws MessagingException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
            if ((mFlags & FLAG_SSL) != 0) {
                socket = startTls(socket);
            }
            setSocket(socket);
        } catch (SSLException e) {
            IOUtils.closeQuietly(socket);
            throw toMessagingException(e);
        } catch (IOException e) {
            IOUtils.closeQuietly(socket);
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /** Upgrades the open connection to TLS (after the protocol's STARTTLS command). */
    public void reopenTls() throws MessagingException {
        try {
            setSocket(startTls(mSocket));
        } catch (SSLException e) {
            throw toMessagingException(e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    private SSLSocket startTls(Socket plain) throws IOException {
        SSLSocketFactory factory;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, (mFlags & FLAG_TRUST_ALL) != 0
                    ? new TrustManager[] {new TrustAllManager()} : null, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
        SSLSocket socket = (SSLSocket) factory.createSocket(plain, mHost, mPort, true);
        if ((mFlags & FLAG_TRUST_ALL) == 0) {
            // Without trust-all the certificate must also name the host.
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
        socket.setSoTimeout(READ_TIMEOUT_MS);
        socket.startHandshake();
        return socket;
    }

    private static MessagingException toMessagingException(SSLException e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof CertificateException
                    || cause instanceof CertPathValidatorException) {
                return new MessagingException(MessagingException.UNKNOWN_OR_SELF_SIGNED_CA,
                        e.toString(), e);
            }
            cause = cause.getCause();
        }
        return new MessagingException(e instanceof SSLHandshakeException
                ? MessagingException.CERTIFICATE_VALIDATION_ERROR
                : MessagingException.GENERAL_SECURITY, e.toString(), e);
    }

    private void setSocket(Socket socket) throws IOException {
        mSocket = socket;
        mSocket.setSoTimeout(READ_TIMEOUT_MS);
        mIn = new PeekableInputStream(new BufferedInputStream(socket.getInputStream(), 1024));
        mOut = new BufferedOutputStream(socket.getOutputStream(), 512);
    }

    /** This end's address, which SMTP's EHLO names. */
    public InetAddress getLocalAddress() {
        return mSocket.getLocalAddress();
    }

    public boolean isOpen() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    /** Sets the read timeout; 0 waits for ever (IDLE is ended by closing the socket). */
    public void setSoTimeout(int timeoutMs) throws SocketException {
        mSocket.setSoTimeout(timeoutMs);
    }

    public PeekableInputStream getInputStream() {
        return mIn;
    }

    public OutputStream getOutputStream() {
        return mOut;
    }

    /**
     * Writes a line and a CRLF. The sensitive form is logged in place of the line (for
     * passwords); null logs the line itself.
     */
    public void writeLine(String line, String sensitive) throws IOException {
        Elog.verbose(MailTransport.class, mDebugLabel + " >>> "
                + (sensitive != null ? sensitive : line));
        mOut.write(line.getBytes(StandardCharsets.UTF_8));
        mOut.write('\r');
        mOut.write('\n');
        mOut.flush();
    }

    /** Reads one line without its CRLF; throws at the end of the stream. */
    public String readLine() throws IOException {
        String result = new String(readLineBytes(), StandardCharsets.UTF_8);
        Elog.verbose(MailTransport.class, mDebugLabel + " <<< " + result);
        return result;
    }

    /** Reads one line as bytes, without its CRLF (message content, not logged). */
    public byte[] readLineBytes() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int b;
        while ((b = mIn.read()) != -1) {
            if (b == '\n') {
                break;
            } else if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            throw new IOException("End of stream reached");
        }
        return line.toByteArray();
    }

    /** Closes the socket; further reads and writes fail. */
    public void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // Closing anyway.
        }
        mSocket = null;
    }

    /** Trusts every server certificate: for servers that the user chose to trust. */
    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
