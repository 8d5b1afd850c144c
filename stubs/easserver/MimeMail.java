/*
 * Part of the stand-in for an Exchange server (see EasServer): reads a MIME message (RFC 822
 * headers, multipart bodies, base64 and quoted-printable parts, encoded-word headers) into what
 * the server keeps of a mail: headers, plain and HTML text, attachments and an iCalendar part.
 */
package easserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MimeMail {
    private static final Pattern ENCODED_WORD =
            Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=(\\s+(?==\\?))?");
    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,;:\"()]+@[^\\s<>,;:\"()]+");

    /** An attached file. */
    static final class Part {
        String name;
        String type;
        String contentId;
        byte[] data;
    }

    final Map<String, String> headers;
    String text;
    String html;
    String calendar;
    final List<Part> attachments = new ArrayList<>();

    private MimeMail(Map<String, String> headers) {
        this.headers = headers;
    }

    /** Reads a whole message; bytes are kept one to one as ISO-8859-1 characters. */
    static MimeMail parse(byte[] raw) {
        String message = new String(raw, StandardCharsets.ISO_8859_1);
        int split = headerEnd(message);
        MimeMail mail = new MimeMail(readHeaders(message.substring(0, split)));
        mail.readPart(mail.headers, message.substring(split));
        return mail;
    }

    /** A header, decoded, or null. */
    String header(String name) {
        String value = headers.get(name.toLowerCase());
        return value == null ? null : decodeWords(value);
    }

    /** The mail addresses in the given headers. */
    List<String> addresses(String... names) {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            String value = header(name);
            if (value != null) {
                Matcher m = ADDRESS.matcher(value);
                while (m.find()) {
                    result.add(m.group());
                }
            }
        }
        return result;
    }

    private static int headerEnd(String s) {
        int crlf = s.indexOf("\r\n\r\n");
        int lf = s.indexOf("\n\n");
        if (crlf >= 0 && (lf < 0 || crlf < lf)) {
            return crlf + 4;
        }
        return lf >= 0 ? lf + 2 : s.length();
    }

    private static Map<String, String> readHeaders(String block) {
        Map<String, String> headers = new HashMap<>();
        String unfolded = block.replaceAll("\r?\n[ \t]+", " ");
        for (String line : unfolded.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.putIfAbsent(line.substring(0, colon).trim().toLowerCase(),
                        line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** A parameter (name=value) of a structured header, or null. */
    static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i);\\s*" + name + "\\*?=\\s*(\"([^\"]*)\"|[^;\\s]+)")
                .matcher(header);
        if (!m.find()) {
            return null;
        }
        return decodeWords(m.group(2) != null ? m.group(2) : m.group(1));
    }

    private void readPart(Map<String, String> partHeaders, String body) {
        String contentType = partHeaders.getOrDefault("content-type", "text/plain");
        String type = contentType.split(";")[0].trim().toLowerCase();
        if (type.startsWith("multipart/")) {
            String boundary = param(contentType, "boundary");
            if (boundary == null) {
                return;
            }
            String[] parts = body.split("(^|\r?\n)--" + Pattern.quote(boundary));
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i];
                if (part.startsWith("--")) {
                    break;
                }
                part = part.replaceFirst("^[ \t]*\r?\n", "");
                int split = headerEnd(part);
                if (part.startsWith("\r\n") || part.startsWith("\n")) {
                    split = part.startsWith("\r\n") ? 2 : 1; // no headers
                }
                readPart(readHeaders(part.substring(0, split)), part.substring(split));
            }
            return;
        }
        byte[] data = decode(partHeaders.get("content-transfer-encoding"), body);
        String disposition = partHeaders.get("content-disposition");
        String name = param(disposition, "filename");
        if (name == null) {
            name = param(contentType, "name");
        }
        boolean attachment = name != null
                || (disposition != null && disposition.toLowerCase().startsWith("attachment"));
        String charset = param(contentType, "charset");
        if (!attachment && type.equals("text/plain") && text == null) {
            text = decodeText(data, charset);
        } else if (!attachment && type.equals("text/html") && html == null) {
            html = decodeText(data, charset);
        } else if (type.equals("text/calendar") && calendar == null) {
            calendar = decodeText(data, charset);
        } else {
            Part part = new Part();
            part.name = name != null ? name : "attachment";
            part.type = type;
            String id = partHeaders.get("content-id");
            part.contentId = id != null ? id.replaceAll("[<>]", "") : null;
            part.data = data;
            attachments.add(part);
        }
    }

    private static String decodeText(byte[] data, String charset) {
        try {
            return new String(data, charset != null ? Charset.forName(charset)
                    : StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static byte[] decode(String encoding, String body) {
        String e = encoding == null ? "" : encoding.trim().toLowerCase();
        if (e.equals("base64")) {
            return Base64.getMimeDecoder().decode(body.trim());
        } else if (e.equals("quoted-printable")) {
            return decodeQuotedPrintable(body, false);
        }
        return body.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] decodeQuotedPrintable(String s, boolean underscoreIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' && i + 1 < s.length() && (s.charAt(i + 1) == '\n'
                    || s.startsWith("\r\n", i + 1))) {
                i += s.charAt(i + 1) == '\r' ? 2 : 1; // soft line break
            } else if (c == '=' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } catch (NumberFormatException ex) {
                    out.write(c);
                }
            } else {
                out.write(underscoreIsSpace && c == '_' ? ' ' : c);
            }
        }
        return out.toByteArray();
    }

    /** Decodes RFC 2047 encoded words (=?charset?B|Q?text?=). */
    static String decodeWords(String value) {
        Matcher m = ENCODED_WORD.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            byte[] data = m.group(2).equalsIgnoreCase("B")
                    ? Base64.getDecoder().decode(m.group(3))
                    : decodeQuotedPrintable(m.group(3), true);
            m.appendReplacement(sb, Matcher.quoteReplacement(decodeText(data, m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
