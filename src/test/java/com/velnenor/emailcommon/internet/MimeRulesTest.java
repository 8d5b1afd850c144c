/*
 * Checks the mail library's rules one area per test: address list parsing and validation, packed,
 * header and display forms of addresses, PackedString values, RFC 2047 encoded words and folding,
 * header parameters, and quoted-printable. It also parses a nested multipart/signed message and
 * checks that its parts and the whole message write back byte for byte, and that mime4j's
 * PreambleInputStream stops at a boundary line. The tests share no state; the two string constants
 * form one message, with SIGNED holding SIGNED_PART as its first part.
 */
package com.velnenor.emailcommon.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.Multipart;
import com.velnenor.emailcommon.mail.PackedString;
import com.velnenor.emailcommon.mail.Part;
import com.velnenor.emailcommon.security.SmimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.PreambleInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The parsing and writing rules of addresses, header fields, encodings and MIME structure. */
@RunWith(RobolectricTestRunner.class)
public class MimeRulesTest {

    @Test
    public void addressListsParseNamesCommentsGroupsAndDropInvalidEntries() {
        // Seven comma-separated entries: a quoted name with a comma, a trailing comment used as
        // the name, a group "team:" ending at ";", a route address, one invalid entry, an
        // encoded-word name and a name with escaped quotes. The invalid one is dropped, leaving 6.
        Address[] a = Address.parse("\"Doe, John\" <john@a.com>, jane@b.org (Jane B), "
                + "team: x@c.net, <@relay.net:y@d.net>; not an address, "
                + "=?UTF-8?B?w4lsaXNl?= <e@f.fr>, \"Q \\\"q\\\"\" <q@g.com>");
        assertEquals(6, a.length);
        assertEquals("john@a.com", a[0].getAddress());
        assertEquals("Doe, John", a[0].getPersonal());
        assertEquals("Jane B", a[1].getPersonal());
        assertEquals("x@c.net", a[2].getAddress());
        // A group member with no display name has a null personal name, not an empty one.
        assertNull(a[2].getPersonal());
        // The source route before the colon is dropped and only the final address is kept.
        assertEquals("y@d.net", a[3].getAddress());
        assertEquals("Élise", a[4].getPersonal());
        assertEquals("Q \"q\"", a[5].getPersonal());
        assertEquals(0, Address.parse(null).length);
        // isValid accepts only a bare address, so the display-name form is rejected.
        assertTrue(Address.isValid("a.b+c@sub.example.com"));
        assertFalse(Address.isValid("a@@b.com"));
        assertFalse(Address.isValid("Name <a@b.com>"));
    }

    @Test
    public void addressesSurvivePackingAndHeaderForm() {
        // Covers a name with a comma and quotes, no name, and a non-ASCII name; the missing name
        // unpacks as null, not as an empty string.
        Address[] list = {new Address("a@b.com", "Doe, \"J\""), new Address("c@d.com"),
                new Address("e@f.com", "Zoë Ünal")};
        String packed = Address.pack(list);
        Address[] back = Address.unpack(packed);
        assertEquals(3, back.length);
        assertEquals("Doe, \"J\"", back[0].getPersonal());
        assertNull(back[1].getPersonal());
        assertEquals("Zoë Ünal", back[2].getPersonal());

        // The header form quotes specials and encodes non-ASCII names, never the address
        String header = Address.toHeader(list);
        // The header form must be pure ASCII, and unpack reads it back to the same addresses and
        // names.
        assertTrue(MimeUtility.isAscii(header));
        assertTrue(header.startsWith("\"Doe, \\\"J\\\"\" <a@b.com>, c@d.com, =?UTF-8?B?"));
        Address[] parsed = Address.unpack(header);
        for (int i = 0; i < list.length; i++) {
            assertEquals(list[i].getAddress(), parsed[i].getAddress());
            assertEquals(list[i].getPersonal(), parsed[i].getPersonal());
        }
        // The friendly form shows the name when there is one, otherwise the address. The display
        // form quotes specials but leaves non-ASCII names unencoded.
        assertEquals("Doe, \"J\", c@d.com, Zoë Ünal", Address.toFriendlyString(packed));
        assertEquals("\"Doe, \\\"J\\\"\" <a@b.com>, c@d.com, Zoë Ünal <e@f.com>",
                Address.toDisplayString(packed));
        // An empty packed string gives null, not an empty string.
        assertNull(Address.toFriendlyString(""));
        assertEquals(new Address("A@B.com", "x"), new Address("a@b.com"));
    }

    @Test
    public void packedStringKeepsValues() {
        PackedString.Builder builder = new PackedString.Builder();
        // Values containing ";" and "=" must survive packing, and a later put of null for a key
        // removes it.
        builder.put("DTSTAMP", "20260101T100000Z").put("RESPONSE", "0").put("LOC", "Room 1; 2=3");
        builder.put("RESPONSE", null);
        PackedString info = new PackedString(builder.toString());
        assertEquals("20260101T100000Z", info.get("DTSTAMP"));
        assertEquals("Room 1; 2=3", info.get("LOC"));
        assertNull(info.get("RESPONSE"));
        // A null packed string gives null for every key.
        assertNull(new PackedString(null).get("LOC"));
    }

    @Test
    public void encodedWordsDecodeAndEncode() {
        // Space between encoded words goes, space around them stays; bad words are kept
        assertEquals("Re: café au lait ok", MimeUtility.decode(
                "Re: =?ISO-8859-1?Q?caf=E9_?= \r\n =?UTF-8?B?YXUgbGFpdA==?= ok"));
        // An encoded word in a charset that cannot be decoded is left as written.
        assertEquals("=?x-unknown?B?YQ==?= b", MimeUtility.decode("=?x-unknown?B?YQ==?= b"));

        StringBuilder sb = new StringBuilder();
        // Thirty copies of a phrase with umlauts and an emoji give a subject that must split over
        // more than three lines. The second argument to foldAndEncode is the 9 characters
        // "Subject: " already uses on the first line.
        for (int i = 0; i < 30; i++) {
            sb.append("Grüße 😀 ");
        }
        String text = sb.toString().trim();
        String folded = MimeUtility.foldAndEncode(text, "Subject: ".length());
        String[] lines = ("Subject: " + folded).split("\r\n");
        assertTrue(lines.length > 3);
        for (String line : lines) {
            assertTrue(line, line.length() <= 76);
            assertTrue(MimeUtility.isAscii(line));
        }
        // Decoding gives back the exact text, so splitting into encoded words keeps every
        // character, the emoji included.
        assertEquals(text, MimeUtility.unfoldAndDecode(folded));
    }

    @Test
    public void longHeadersFoldAtSpacesAndUnfoldBack() {
        // Forty short words, then a 90-character run with no space and " end". Only a line without
        // an inner space, such as that run, may exceed 76 characters.
        String value = "word ".repeat(40) + "x".repeat(90) + " end";
        String folded = MimeUtility.fold(value, 9);
        for (String line : folded.split("\r\n")) {
            assertTrue(line.length() <= 76 || !line.trim().contains(" "));
        }
        assertTrue(folded.contains("\r\n "));
        assertEquals(value, MimeUtility.unfold(folded));
        // The quoted value loses its outer quotes and escapes, keeping the inner quotes and the
        // semicolon.
        assertEquals("\"a;b\"", MimeUtility.getHeaderParameter("text/plain; name=\"\\\"a;b\\\"\"; x=1",
                "name"));
        assertEquals("text/plain", MimeUtility.getHeaderParameter("text/plain ; Charset=x", null));
        assertEquals("x", MimeUtility.getHeaderParameter("text/plain ; Charset=x", "charset"));
    }

    @Test
    public void quotedPrintableKeepsBytesAndLineLength() {
        // Has trailing whitespace before line breaks, non-ASCII, a 160-character run and tabs at
        // the ends. Each encoded line stays at most 76 characters and never ends in a space or
        // tab, and decoding turns every line break into CRLF.
        String text = "Line with trailing space \nä=ö " + "long".repeat(40) + "\r\n\tend\t";
        String encoded = MimeUtility.encodeQuotedPrintable(text.getBytes(StandardCharsets.UTF_8));
        for (String line : encoded.split("\r\n")) {
            assertTrue(line, line.length() <= 76);
            assertFalse(line.endsWith(" ") || line.endsWith("\t"));
        }
        assertEquals(text.replace("\r\n", "\n").replace("\n", "\r\n"), new String(
                MimeUtility.decodeQuotedPrintable(encoded.getBytes(StandardCharsets.US_ASCII)),
                StandardCharsets.UTF_8));
        // Soft breaks, padding before a line end and a stray '=' as other writers make them
        assertEquals("ab c\r\nd=zz", new String(MimeUtility.decodeQuotedPrintable(
                "a=\nb c  \r\nd=zz".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
    }

    /**
     * A multipart/mixed with a folded Content-Type, a nested alternative with Latin-1
     * quoted-printable text (including a soft break) and base64 UTF-8 HTML, and a PNG attachment.
     */
    private static final String SIGNED_PART = "Content-Type: multipart/mixed;\r\n"
            + " boundary=\"in\"\r\n"
            + "\r\n"
            + "--in\r\n"
            + "Content-Type: multipart/alternative; boundary=alt\r\n"
            + "\r\n"
            + "--alt\r\n"
            + "Content-Type: text/plain; charset=iso-8859-1\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "Caf=E9 =\r\ncr=E8me\r\n"
            + "--alt\r\n"
            + "Content-Type: text/html; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "PGI+Q2Fmw6k8L2I+\r\n"
            + "--alt--\r\n"
            + "--in\r\n"
            + "Content-Type: image/png; name=a.png\r\n"
            + "Content-Disposition: attachment; filename=a.png\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "iVBORw0KGgo=\r\n"
            + "--in--\r\n";

    private static final String SIGNED = "From: S <s@x.com>\r\n"
            + "To: r@y.com\r\n"
            + "Subject: =?UTF-8?Q?sign=C3=A9?=\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\";\r\n"
            + "\tmicalg=sha-256; boundary=\"out\"\r\n"
            + "\r\n"
            + "This is an S/MIME signed message\r\n"
            + "\r\n"
            + "--out\r\n"
            + SIGNED_PART
            + "\r\n--out\r\n"
            + "Content-Type: application/pkcs7-signature; name=smime.p7s; smime-type=signed-data\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "MIIB\r\n"
            + "--out--\r\n";

    @Test
    public void multipartsParseToPartsThatKeepTheirBytes() throws Exception {
        MimeMessage message = new MimeMessage(
                new ByteArrayInputStream(SIGNED.getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("signé", message.getSubject());
        assertEquals("s@x.com", message.getFrom()[0].getAddress());
        // Both the whole message and its second part are seen as a detached signature.
        assertTrue(SmimeUtility.isDetachedSignature(message));
        Multipart signed = (Multipart) message.getBody();
        assertEquals(2, signed.getCount());
        assertTrue(SmimeUtility.isDetachedSignature(signed.getBodyPart(1)));
        assertEquals("signed-data",
                MimeUtility.getHeaderParameter(signed.getBodyPart(1).getHeaders(), "smime-type"));

        // The signed part and the whole message are written back byte for byte
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        signed.getBodyPart(0).writeTo(part);
        assertEquals(SIGNED_PART, part.toString("ISO-8859-1"));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        message.writeTo(whole);
        // The preamble and the folded headers are kept too, so the output equals SIGNED exactly.
        assertEquals(SIGNED, whole.toString("ISO-8859-1"));

        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(signed.getBodyPart(0), viewables, attachments, true);
        assertEquals(1, viewables.size());
        assertEquals("<b>Café</b>", MimeUtility.getTextFromPart(viewables.get(0)));
        assertEquals(1, attachments.size());
        assertEquals("image/png", attachments.get(0).getMimeType());

        viewables.clear();
        MimeUtility.collectParts(signed.getBodyPart(0), viewables, new ArrayList<Part>(), false);
        assertEquals("Café crème", MimeUtility.getTextFromPart(viewables.get(0)));
    }

    @Test
    public void preambleStreamStopsAtTheBoundaryLine() throws Exception {
        PreambleInputStream in = new PreambleInputStream(new ByteArrayInputStream(
                "This is a preamble\r\n--b\r\nContent-Type: text/plain\r\n".getBytes(
                        StandardCharsets.US_ASCII)), "b");
        // Everything before the "--b" line comes through, including the CRLF before it; after
        // that, read returns -1.
        assertEquals("This is a preamble\r\n", new String(IOUtils.toByteArray(in),
                StandardCharsets.US_ASCII));
        assertEquals(-1, in.read());
        // A stream that starts with the boundary line has an empty preamble.
        PreambleInputStream empty = new PreambleInputStream(new ByteArrayInputStream(
                "--b\r\nx".getBytes(StandardCharsets.US_ASCII)), "b");
        assertEquals(-1, empty.read());
        // "--bx" is not boundary "b" and "--c" is another boundary, so every byte passes through.
        PreambleInputStream noBoundary = new PreambleInputStream(new ByteArrayInputStream(
                "--bx\n--c".getBytes(StandardCharsets.US_ASCII)), "b");
        assertArrayEquals("--bx\n--c".getBytes(StandardCharsets.US_ASCII),
                IOUtils.toByteArray(noBoundary));
    }
}
