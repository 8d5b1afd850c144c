package com.velnenor.email.mail;

import android.content.Context;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;

/**
 * Where the test mail servers that .ci/mailservers.sh starts listen, and the test user: read
 * from the same environment variables as the script, with its defaults.
 */
public final class MailServerSettings {
    public static final String HOST = env("MAIL_HOST", "127.0.0.1");
    public static final int IMAP_PORT = Integer.parseInt(env("MAIL_IMAP_PORT", "10143"));
    public static final int IMAPS_PORT = Integer.parseInt(env("MAIL_IMAPS_PORT", "10993"));
    public static final int POP3_PORT = Integer.parseInt(env("MAIL_POP3_PORT", "10110"));
    public static final int SMTP_PORT = Integer.parseInt(env("MAIL_SMTP_PORT", "10025"));
    public static final String USER = env("MAIL_USER", "mailtest");
    public static final String PASSWORD = env("MAIL_PASSWORD", "mailtest-pw");
    public static final String ADDRESS = USER + "@" + env("MAIL_DOMAIN", "mail.test");

    private MailServerSettings() {
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** The test user's account on the given protocol and port, sending through SMTP, saved. */
    public static Account saveAccount(Context context, String protocol, int port,
            String password) {
        Account account = new Account();
        account.displayName = "test";
        account.emailAddress = ADDRESS;
        account.hostAuthRecv = hostAuth(protocol, port, 0, password);
        account.hostAuthSend = hostAuth("smtp", SMTP_PORT, 0, PASSWORD);
        account.save(context);
        return account;
    }

    /** A host auth for the test user on the given protocol and port. */
    public static HostAuth hostAuth(String protocol, int port, int flags, String password) {
        HostAuth hostAuth = new HostAuth();
        hostAuth.setConnection(protocol, HOST, port, flags);
        hostAuth.setLogin(USER, password);
        return hostAuth;
    }
}
