/*
 * Each round-trip test saves a provider message through the saveMessage helper: recipients, a
 * separately stored In-Reply-To header, a body and two attachments, one held as bytes in its row
 * and one as a cache file. Rfc822Output.writeTo writes the message into a byte stream, and
 * MimeMessage parses those bytes back so the asserts can compare headers, text parts and decoded
 * attachment bytes. Further tests check that a line break in a subject is flattened and that an
 * absent attachment file makes writeTo fail. One builds a multipart/signed message through an
 * ExtendedWriter and ties its first part to the file that was signed. The last shows how
 * getBodyParts picks text and HTML from a body's fields or its stored MIME content.
 */
package com.velnenor.emailcommon.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.Message.RecipientType;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Multipart;
import com.velnenor.emailcommon.mail.Part;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HeaderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Messages of the provider written by Rfc822Output and read back through MimeMessage. */
@RunWith(RobolectricTestRunner.class)
public class MimeRoundTripTest {
    /**
     * Used both to save the provider rows and to place the attachment and body files under the
     * cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every field is chosen so that writing it needs encoding, quoting or folding. The body, the
     * stored header and both attachments are keyed by message.id, which is read after
     * message.save, so the message must be saved first.
     */
    private EmailContent.Message saveMessage(String text, String html) throws Exception {
        EmailContent.Message message = new EmailContent.Message();
        // Non-ASCII and longer than one header line, so the writer must encode and fold it; the
        // line-length loop in the first test depends on that.
        message.subject = "Grüße aus Köln, and a subject long enough to be folded over lines";
        message.timeStamp = 1767225600000L;
        // The comma in the display name forces the writer to quote it; the first test expects "Me,
        // Myself" back whole.
        message.from = new Address("me@example.com", "Me, Myself").pack();
        message.to = Address.pack(new Address[] {new Address("to@example.org", "Zoë"),
                new Address("two@example.org")});
        // Stored as raw header text with a quoted name rather than in packed form, and still
        // expected to parse back to the name "C. C.".
        message.cc = "\"C. C.\" <cc@example.net>";
        // The first test reads this address back from a Bcc header, so the writeTo call there does
        // emit Bcc.
        message.bccList = new Address("hidden@example.net").pack();
        message.save(context);
        // In-Reply-To is not a field of the message row; it is saved through HeaderUtils under the
        // message id and must still appear in the written headers.
        MimeHeader references = new MimeHeader();
        references.addHeader("In-Reply-To", "<orig@example.com>");
        HeaderUtils.saveHeaders(context, message.id, references);

        EmailContent.Body body = new EmailContent.Body();
        body.messageKey = message.id;
        body.textContent = text;
        body.htmlContent = html;
        body.save(context);

        EmailContent.Attachment inRow = new EmailContent.Attachment();
        inRow.messageKey = message.id;
        inRow.fileName = "données.bin";
        inRow.mimeType = "application/octet-stream";
        // Fills 300 bytes with i * 7 cut to a byte, so most values are not text; for example i =
        // 37 gives 259, stored as 3. Base64 must keep every one of them.
        inRow.contentBytes = new byte[300];
        for (int i = 0; i < inRow.contentBytes.length; i++) {
            inRow.contentBytes[i] = (byte) (i * 7);
        }
        inRow.size = inRow.contentBytes.length;
        inRow.save(context);

        // This attachment has no bytes in its row, only a file URI, so the writer has to open the
        // file to get its content.
        File file = File.createTempFile("att", ".txt", context.getCacheDir());
        Files.write(file.toPath(), "file content\n".getBytes(StandardCharsets.UTF_8));
        EmailContent.Attachment inFile = new EmailContent.Attachment();
        inFile.messageKey = message.id;
        inFile.fileName = "notes.txt";
        inFile.mimeType = "text/plain";
        inFile.contentUri = Uri.fromFile(file).toString();
        // "file content\n" is 13 bytes in UTF-8, so size is 13.
        inFile.size = file.length();
        inFile.save(context);
        return message;
    }

    /**
     * Writes the part's body as it appears in the message, still transfer-encoded, and decodes it
     * as base64. It is only correct for parts the writer encoded in base64, which the attachment
     * asserts rely on.
     */
    private static byte[] decoded(Part part) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        part.getBody().writeTo(raw);
        return MimeUtility.decodeBody(raw.toByteArray(), "base64");
    }

    @Test
    public void writtenMessageReadsBackWithAddressesSubjectBodyAndAttachments() throws Exception {
        EmailContent.Message message = saveMessage("Hallo Zoë,\nbis später.", "<p>Hallo Zoë</p>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With both trailing arguments null, the attachments that come back are the two saved
        // rows, so with a null list the writer loads attachments from the provider.
        Rfc822Output.writeTo(context, message, out, false, true, null, null);
        // Every CRLF-separated line of the whole output, headers and bodies alike, must be at most
        // 78 characters.
        for (String line : out.toString("US-ASCII").split("\r\n")) {
            assertTrue(line, line.length() <= 78);
        }

        MimeMessage mime = new MimeMessage(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(message.subject, mime.getSubject());
        assertEquals("Me, Myself", mime.getFrom()[0].getPersonal());
        assertEquals("me@example.com", mime.getFrom()[0].getAddress());
        Address[] to = mime.getRecipients(RecipientType.TO);
        assertEquals("Zoë", to[0].getPersonal());
        assertEquals("two@example.org", to[1].getAddress());
        assertEquals("C. C.", mime.getRecipients(RecipientType.CC)[0].getPersonal());
        assertEquals("hidden@example.net", mime.getRecipients(RecipientType.BCC)[0].getAddress());
        assertEquals("<orig@example.com>", mime.getHeader("In-Reply-To")[0]);
        assertTrue(mime.hasMimeType("multipart/mixed"));

        ArrayList<Part> text = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(mime, text, attachments, false);
        assertEquals("Hallo Zoë,\r\nbis später.",
                MimeUtility.getTextFromPart(text.get(0)));
        ArrayList<Part> html = new ArrayList<Part>();
        MimeUtility.collectParts(mime, html, new ArrayList<Part>(), true);
        assertEquals("<p>Hallo Zoë</p>", MimeUtility.getTextFromPart(html.get(0)));

        // Attachments keep their saved order: the byte row first, then the file.
        assertEquals(2, attachments.size());
        Part first = attachments.get(0);
        // The non-ASCII filename is written as an encoded parameter value, so it must be decoded
        // before it equals the stored name.
        assertEquals("données.bin", MimeUtility.decode(
                MimeUtility.getHeaderParameter(first.getDisposition(), "filename")));
        // Reads the byte attachment back from the provider so the decoded part is compared with
        // the stored bytes, not with the local array.
        EmailContent.Attachment row = EmailContent.Attachment.restoreAttachmentsWithMessageId(
                context, message.id)[0];
        assertArrayEquals(row.contentBytes, decoded(first));
        assertEquals("file content\n", new String(decoded(attachments.get(1)),
                StandardCharsets.UTF_8));
    }

    @Test
    public void subjectWithALineBreakStaysOneHeader() throws Exception {
        EmailContent.Message message = saveMessage("x", null);
        // The subject is changed only in memory after the save; writeTo uses this object, and the
        // line break is read back as a single space.
        message.subject = "Lunch\non Friday";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rfc822Output.writeTo(context, message, out, false, true, null, null);
        assertEquals("Lunch on Friday",
                new MimeMessage(new ByteArrayInputStream(out.toByteArray())).getSubject());
    }

    @Test
    public void missingAttachmentContentFailsTheSend() throws Exception {
        EmailContent.Message message = saveMessage("x", null);
        // The attachment is not saved and its file is never created, so the writer cannot find any
        // content for it.
        EmailContent.Attachment lost = new EmailContent.Attachment();
        lost.fileName = "gone.pdf";
        lost.contentUri = Uri.fromFile(new File(context.getCacheDir(), "gone.pdf")).toString();
        List<EmailContent.Attachment> list = new ArrayList<EmailContent.Attachment>();
        list.add(lost);
        try {
            Rfc822Output.writeTo(context, message, new ByteArrayOutputStream(), false, false,
                    list, null);
            // AssertionError is not a MessagingException, so it skips the catch and fails the test
            // if writeTo returns normally.
            throw new AssertionError("no exception");
        } catch (MessagingException e) {
            assertEquals(MessagingException.ATTACHMENT_NOT_FOUND_ON_CLIENT, e.getExceptionType());
        }
    }

    /**
     * The S/MIME writers put the body into a file that they sign or encrypt; the part that the
     * receiver parses out of the message must hold exactly those bytes.
     */
    @Test
    public void signedBodyInTheFileMatchesThePartReadBack() throws Exception {
        EmailContent.Message message = saveMessage("signed text", "<b>signed</b>");
        // bodyFile receives the body that is signed, encryptFile the body meant for encryption;
        // the asserts read both after writeTo returns.
        final File bodyFile = File.createTempFile("body", null, context.getCacheDir());
        final File encryptFile = File.createTempFile("enc", null, context.getCacheDir());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rfc822Output.writeTo(context, message, out, false, true, null,
                new Rfc822Output.ExtendedWriter() {
                    @Override
                    public boolean write(EmailContent.Message m, String boundary, Writer writer,
                            boolean plainText, List<EmailContent.Attachment> attachments,
                            String[] bodyParts, Account account) throws MessagingException {
                        try {
                            // Only the file gets the body when it is to be encrypted
                            StringWriter none = new StringWriter();
                            // With the flag false the body goes only into encryptFile, and the
                            // empty StringWriter shows nothing reached the writer.
                            Rfc822Output.writeBody(attachments, none, bodyParts, context,
                                    encryptFile, false, plainText);
                            assertEquals("", none.toString());

                            // Writes the multipart/signed header, the blank line that ends the
                            // headers, then the first boundary; part one is the body, part two the
                            // signature.
                            Rfc822Output.writeHeader(writer, "Content-Type", "multipart/signed; "
                                    + "protocol=\"application/pkcs7-signature\"; micalg=sha-256; "
                                    + "boundary=\"" + boundary + "\"");
                            writer.write("\r\n");
                            Rfc822Output.writeBoundary(writer, boundary, false);
                            Rfc822Output.writeBody(attachments, writer, bodyParts, context,
                                    bodyFile, true, plainText);
                            writer.write("\r\n");
                            Rfc822Output.writeBoundary(writer, boundary, false);
                            Rfc822Output.writeHeader(writer, "Content-Type",
                                    "application/pkcs7-signature; name=smime.p7s");
                            Rfc822Output.writeHeader(writer, "Content-Transfer-Encoding", "base64");
                            writer.write("\r\n");
                            writer.write(Base64.getEncoder().encodeToString(MessageDigest
                                    .getInstance("SHA-256").digest(Files.readAllBytes(
                                            bodyFile.toPath()))));
                            writer.write("\r\n");
                            Rfc822Output.writeBoundary(writer, boundary, true);
                            return true;
                        } catch (Exception e) {
                            // Only Exception is wrapped; AssertionError from the assert above is
                            // an Error and propagates unchanged.
                            throw new MessagingException("write failed", e);
                        }
                    }
                });

        MimeMessage mime = new MimeMessage(new ByteArrayInputStream(out.toByteArray()));
        // The top-level body is the multipart/signed that the extended writer built, with the body
        // part and the signature part.
        Multipart signed = (Multipart) mime.getBody();
        assertEquals(2, signed.getCount());
        ByteArrayOutputStream signedPart = new ByteArrayOutputStream();
        // writeTo gives the part's own headers and content; they must equal bodyFile byte for
        // byte, as a receiver checks the signature over exactly these bytes.
        signed.getBodyPart(0).writeTo(signedPart);
        byte[] fileBytes = Files.readAllBytes(bodyFile.toPath());
        assertArrayEquals(fileBytes, signedPart.toByteArray());
        // encryptFile holds a whole MIME entity that MimeMessage can parse, and its multipart has
        // three parts.
        MimeMessage toEncrypt = new MimeMessage(new ByteArrayInputStream(
                Files.readAllBytes(encryptFile.toPath())));
        assertEquals(3, ((Multipart) toEncrypt.getBody()).getCount());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fileBytes),
                decoded(signed.getBodyPart(1)));
    }

    /**
     * getBodyParts returns the text body at index 0 and the HTML body at index 1.
     */
    @Test
    public void bodyPartsFollowTheRowsAndTheFlags() {
        EmailContent.Body composed = new EmailContent.Body();
        composed.textContent = "Sure.";
        composed.introText = "On Monday, A wrote:";
        composed.textReply = "Lunch?\nAt noon";
        composed.htmlReply = "<blockquote>Lunch?</blockquote>";
        // With plainText false, the text is textContent, introText and textReply joined by "\n";
        // the HTML uses htmlReply in place of textReply.
        String[] rich = Rfc822Output.getBodyParts(composed, 0, false);
        assertEquals("Sure.\nOn Monday, A wrote:\nLunch?\nAt noon", rich[0]);
        assertEquals("Sure.\nOn Monday, A wrote:\n<blockquote>Lunch?</blockquote>", rich[1]);
        // With plainText true, each reply line gets a "> " prefix and no HTML body is given.
        String[] plain = Rfc822Output.getBodyParts(composed, 0, true);
        assertEquals("Sure.\nOn Monday, A wrote:\n> Lunch?\n> At noon", plain[0]);
        assertNull(plain[1]);

        EmailContent.Body stored = new EmailContent.Body();
        stored.mimeContent = "Content-Type: multipart/alternative; boundary=b\r\n\r\n--b\r\n"
                + "Content-Type: text/plain\r\n\r\nplain\r\n--b\r\nContent-Type: text/html\r\n\r\n"
                + "<i>html</i>\r\n--b--\r\n";
        String[] both = Rfc822Output.getBodyParts(stored, 3, false);
        assertNull(both[0]);
        assertEquals("<i>html</i>", both[1]);
        String[] textOnly = Rfc822Output.getBodyParts(stored, 1, false);
        assertEquals("plain", textOnly[0]);
        assertNull(textOnly[1]);
    }
}
