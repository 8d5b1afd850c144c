package com.sonyericsson.email.utils.r2r;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the email settings that the "Ready To Run" service answers with:
 * <pre>
 * &lt;email-settings&gt;
 *   &lt;incoming protocol="imap" host="imap.example.com" port="993" security="ssl"
 *       username-format="email-address" username=""/&gt;
 *   &lt;outgoing host="smtp.example.com" port="465" security="ssl" authentication="true"
 *       username-format="email-address"/&gt;
 * &lt;/email-settings&gt;
 * </pre>
 * protocol is imap, pop3 or eas; security is ssl, tls or empty; username-format is
 * email-address, username or access-domain&#92;username, where username holds the access domain.
 */
public final class R2RParser {

    private static final R2RParser INSTANCE = new R2RParser();

    /**
     * The parsed settings
     */
    public static final class EmailR2RSettings {

        /**
         * The settings of one server
         */
        public static final class Configuration {
            public String protocol = "";
            public String host = "";
            public int port = -1;
            public String security = "";
            public boolean authentication = false;
            public String userNameFormat = "";
            public String userName = "";
        }

        private Configuration incoming;
        private Configuration outgoing;

        /**
         * @return the incoming server, null if the settings hold none
         */
        public Configuration getIncoming() {
            return incoming;
        }

        /**
         * @return the outgoing server, null if the settings hold none
         */
        public Configuration getOutgoing() {
            return outgoing;
        }
    }

    private R2RParser() {
    }

    public static R2RParser getInstance() {
        return INSTANCE;
    }

    /**
     * @param in the settings document
     * @return the settings found in it
     * @throws XmlPullParserException if the document is not well formed
     * @throws IOException if the document can't be read
     * @throws NumberFormatException if a port is not a number
     */
    public EmailR2RSettings parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        EmailR2RSettings settings = new EmailR2RSettings();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("incoming".equals(parser.getName())) {
                settings.incoming = readConfiguration(parser);
            } else if ("outgoing".equals(parser.getName())) {
                settings.outgoing = readConfiguration(parser);
            }
        }
        return settings;
    }

    private static EmailR2RSettings.Configuration readConfiguration(XmlPullParser parser) {
        EmailR2RSettings.Configuration config = new EmailR2RSettings.Configuration();
        config.protocol = attribute(parser, "protocol", config.protocol);
        config.host = attribute(parser, "host", config.host);
        config.port = Integer.parseInt(attribute(parser, "port", "-1").trim());
        config.security = attribute(parser, "security", config.security);
        config.authentication = Boolean.parseBoolean(attribute(parser, "authentication", "false"));
        config.userNameFormat = attribute(parser, "username-format", config.userNameFormat);
        config.userName = attribute(parser, "username", config.userName);
        return config;
    }

    private static String attribute(XmlPullParser parser, String name, String defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : defaultValue;
    }
}
