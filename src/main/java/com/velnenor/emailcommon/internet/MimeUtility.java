package com.velnenor.emailcommon.internet;

import com.velnenor.emailcommon.mail.Body;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Multipart;
import com.velnenor.emailcommon.mail.Part;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MIME helpers: header folding and unfolding, RFC 2047 encoded words, header parameters,
 * content-transfer-encodings (base64, quoted-printable) and the walk over the parts of a message.
 */
public class MimeUtility {
    private static final Pattern ENCODED_WORD =
            Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");
    private static final Pattern FOLD = Pattern.compile("\r?\n(?=[ \t])");
    /** Header lines are kept to this length where the words allow it. */
    private static final int LINE_LENGTH = 76;
    /** UTF-8 bytes in one encoded word: 60 characters, so "Subject: " and a word fit a line. */
    private static final int WORD_BYTES = 36;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Joins the lines of a folded header value. */
    public static String unfold(String s) {
        return s == null ? null : FOLD.matcher(s).replaceAll("");
    }

    /**
     * Decodes the RFC 2047 encoded words in a header value, "=?UTF-8?B?w6k=?=" or
     * "=?ISO-8859-1?Q?caf=E9?=". Space between two encoded words is dropped; a word in an
     * unknown charset or with bad data is left as it stands.
     */
    public static String decode(String s) {
        if (s == null || s.indexOf("=?") < 0) {
            return s;
        }
        Matcher m = ENCODED_WORD.matcher(s);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean lastWasWord = false;
        while (m.find()) {
            String between = s.substring(last, m.start());
            String word = decodeWord(m.group(1), m.group(2), m.group(3));
            if (!(lastWasWord && word != null && between.trim().isEmpty())) {
                sb.append(between);
            }
            sb.append(word != null ? word : m.group());
            lastWasWord = word != null;
            last = m.end();
        }
        return sb.append(s.substring(last)).toString();
    }

    private static String decodeWord(String charset, String encoding, String text) {
        try {
            int language = charset.indexOf('*');
            Charset cs = Charset.forName(language < 0 ? charset : charset.substring(0, language));
            byte[] bytes;
            if (encoding.equalsIgnoreCase("B")) {
                bytes = Base64.getMimeDecoder().decode(text);
            } else {
                // The "Q" form: '_' is a space and "=XX" a byte
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '=' && i + 2 < text.length()) {
                        out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        out.write(c == '_' ? ' ' : c);
                    }
                }
                bytes = out.toByteArray();
            }
            return new String(bytes, cs);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String unfoldAndDecode(String s) {
        return decode(unfold(s));
    }

    public static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= 0x80) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes text as RFC 2047 "B" encoded words in UTF-8, each short enough for a header line,
     * separated by spaces. A character is never split between two words.
     */
    public static String encodeWords(String s) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int bytes = 0;
            while (end < s.length()) {
                int cp = s.codePointAt(end);
                int size = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                if (bytes + size > WORD_BYTES && end > start) {
                    break;
                }
                bytes += size;
                end += Character.charCount(cp);
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append("=?UTF-8?B?").append(Base64.getEncoder().encodeToString(
                    s.substring(start, end).getBytes(StandardCharsets.UTF_8))).append("?=");
            start = end;
        }
        return sb.toString();
    }

    /**
     * Folds a header value: a line break goes before a space wherever a line would pass 76
     * characters. usedCharacters counts what stands before the value on the first line, such as
     * "Subject: ".
     */
    public static String fold(String s, int usedCharacters) {
        StringBuilder sb = new StringBuilder();
        int lineLength = usedCharacters;
        int start = 0;
        while (start < s.length()) {
            int space = s.indexOf(' ', start + 1);
            int end = space < 0 ? s.length() : space;
            if (lineLength + end - start > LINE_LENGTH && sb.length() > 0 && s.charAt(start) == ' ') {
                sb.append("\r\n");
                lineLength = 0;
            }
            sb.append(s, start, end);
            lineLength += end - start;
            start = end;
        }
        return sb.toString();
    }

    /** Folds a header value, writing it as encoded words first when it is not US-ASCII. */
    public static String foldAndEncode(String s, int usedCharacters) {
        return fold(isAscii(s) ? s : encodeWords(s), usedCharacters);
    }

    /** A parameter of the Content-Type field, e.g. "smime-type"; null when it is not there. */
    public static String getHeaderParameter(MimeHeader headers, String name) {
        return getHeaderParameter(headers.getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE), name);
    }

    /**
     * A parameter of a header value such as 'text/plain; charset="utf-8"'. A null name gives the
     * value before the first ';'. Names match in any case; quotes around the value are dropped.
     */
    static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        header = unfold(header);
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && quoted) {
                i++;
            } else if (c == ';' && !quoted) {
                fields.add(header.substring(start, i));
                start = i + 1;
            }
        }
        fields.add(header.substring(start));
        if (name == null) {
            return fields.get(0).trim();
        }
        for (int i = 1; i < fields.size(); i++) {
            String field = fields.get(i);
            int eq = field.indexOf('=');
            if (eq > 0 && field.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = field.substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
                }
                return value;
            }
        }
        return null;
    }

    /** Whether a media type matches a pattern in which '*' stands for any run of characters. */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        if (mimeType == null || matchAgainst == null) {
            return false;
        }
        Pattern p = Pattern.compile(matchAgainst.replaceAll("[^*]+", "\\\\Q$0\\\\E")
                .replace("*", ".*"), Pattern.CASE_INSENSITIVE);
        return p.matcher(mimeType).matches();
    }

    /**
     * Sorts the leaf parts of a part into those to show as the message text and the
     * attachments. Of the choices of a multipart/alternative only the last that can be shown is
     * taken: HTML when htmlAllowed, else plain text. Parts marked as attachments, parts that are
     * not text, and HTML when it is not allowed, are attachments.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables,
            ArrayList<Part> attachments, boolean htmlAllowed) throws MessagingException {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            if (part.hasMimeType("multipart/alternative")) {
                Part chosen = null;
                for (int i = 0; i < multipart.getCount(); i++) {
                    Part alternative = multipart.getBodyPart(i);
                    if (alternative.hasMimeType("text/plain") || alternative.hasMimeType("multipart/*")
                            || (htmlAllowed && alternative.hasMimeType("text/html"))) {
                        chosen = alternative;
                    }
                }
                if (chosen != null) {
                    collectParts(chosen, viewables, attachments, htmlAllowed);
                    return;
                }
            }
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), viewables, attachments, htmlAllowed);
            }
            return;
        }
        String disposition = getHeaderParameter(part.getDisposition(), null);
        boolean attachment = "attachment".equalsIgnoreCase(disposition);
        if (!attachment && (part.hasMimeType("text/plain")
                || (htmlAllowed && part.hasMimeType("text/html")))) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    /**
     * The text of a text part, its transfer encoding undone and read in its charset (UTF-8 when
     * none or an unknown one is named). Null when the part is not text or cannot be read.
     */
    public static String getTextFromPart(Part part) {
        try {
            Body body = part.getBody();
            if (body == null || !part.hasMimeType("text/*")) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.writeTo(out);
            String[] encoding = part.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
            byte[] bytes = decodeBody(out.toByteArray(), encoding == null ? null : encoding[0]);
            String charset = getHeaderParameter(part.getContentType(), "charset");
            Charset cs = StandardCharsets.UTF_8;
            try {
                if (charset != null) {
                    cs = Charset.forName(charset);
                }
            } catch (IllegalArgumentException e) {
                // An unknown charset is read as UTF-8
            }
            return new String(bytes, cs);
        } catch (Exception e) {
            return null;
        }
    }

    /** Undoes a content-transfer-encoding; 7bit, 8bit, binary and unknown ones are kept. */
    public static byte[] decodeBody(byte[] raw, String encoding) {
        encoding = encoding == null ? "" : encoding.trim();
        if (encoding.equalsIgnoreCase("base64")) {
            return Base64.getMimeDecoder().decode(stripNonBase64(raw));
        } else if (encoding.equalsIgnoreCase("quoted-printable")) {
            return decodeQuotedPrintable(raw);
        }
        return raw;
    }

    /** The mime decoder stops at the first pad in the wrong place; drop all but the data. */
    private static byte[] stripNonBase64(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
        for (byte b : raw) {
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '+' || b == '/' || b == '=') {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes quoted-printable: "=XX" is a byte, "=" at a line end joins the lines, and space at
     * a line end is padding. A '=' that starts no valid sequence is kept.
     */
    static byte[] decodeQuotedPrintable(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        int pendingSpace = 0;
        for (int i = 0; i < in.length; i++) {
            byte b = in[i];
            if (b == ' ' || b == '\t') {
                pendingSpace++;
                continue;
            }
            if (b == '\r' || b == '\n') {
                pendingSpace = 0;
                out.write(b);
                continue;
            }
            for (int k = i - pendingSpace; k < i; k++) {
                out.write(in[k]);
            }
            pendingSpace = 0;
            if (b == '=') {
                int j = i + 1;
                while (j < in.length && (in[j] == ' ' || in[j] == '\t')) {
                    j++;
                }
                if (j == in.length) {
                    i = j;
                    continue;
                }
                if (in[j] == '\n' || (in[j] == '\r' && j + 1 < in.length && in[j + 1] == '\n')) {
                    i = in[j] == '\r' ? j + 1 : j;
                    continue;
                }
                if (i + 2 < in.length) {
                    int hi = Character.digit(in[i + 1], 16);
                    int lo = Character.digit(in[i + 2], 16);
                    if (hi >= 0 && lo >= 0) {
                        out.write(hi << 4 | lo);
                        i += 2;
                        continue;
                    }
                }
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Encodes text as quoted-printable in lines of at most 76 characters, with CRLF line ends;
     * the line breaks of the text stay hard line breaks.
     */
    static String encodeQuotedPrintable(byte[] in) {
        StringBuilder sb = new StringBuilder(in.length * 11 / 10);
        int lineLength = 0;
        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xff;
            if (b == '\r' && i + 1 < in.length && in[i + 1] == '\n') {
                continue;
            }
            if (b == '\n') {
                sb.append("\r\n");
                lineLength = 0;
                continue;
            }
            boolean lineEnd = i + 1 == in.length || in[i + 1] == '\n'
                    || (in[i + 1] == '\r' && i + 2 < in.length && in[i + 2] == '\n');
            String token;
            if ((b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd)) {
                token = String.valueOf((char) b);
            } else {
                token = "=" + HEX[b >> 4] + HEX[b & 0xf];
            }
            // Room is kept for the "=" of a soft break, unless this is the last token of the line
            if (lineLength + token.length() > (lineEnd ? LINE_LENGTH : LINE_LENGTH - 1)) {
                sb.append("=\r\n");
                lineLength = 0;
            }
            sb.append(token);
            lineLength += token.length();
        }
        return sb.toString();
    }

    /** Base64 in lines of 76 characters, each ended by CRLF. */
    static String encodeBase64Lines(byte[] in) {
        return Base64.getMimeEncoder(LINE_LENGTH, "\r\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(in) + (in.length > 0 ? "\r\n" : "");
    }

    static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }
}
