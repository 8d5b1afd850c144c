/*
 * Writes an outgoing message as RFC 822 text through Rfc822Output, plugging in an extended writer
 * that replaces the body with S/MIME content when the message is encrypted or signed. A signed
 * body becomes a multipart/signed entity whose second part is a PKCS#7 signature computed from a
 * temp copy of the body. An encrypted body is staged in a temp file, optionally wrapped first in
 * that signed entity, and then written as base64 enveloped data for the recipients. Temp files go
 * in the context cache directory and are deleted after each write, with failed deletes only
 * logged.
 */
package com.velnenor.email.security;

import android.content.Context;

import com.velnenor.emailcommon.internet.Rfc822Output;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Support class to send encrypted or signed messages
 */
public class SmimeOutput {

    /**
     * Writes a message to an output stream, signing and/or encrypting it when the message asks for it.
     *
     * @param context
     * @param message
     * @param outputStream
     * @throws MessagingException
     * @throws IOException
     */
    public static void writeMessage(final Context context, EmailContent.Message message, OutputStream outputStream)
            throws MessagingException, IOException {
        // One handler is fetched per message and captured by the callback, so the signing and
        // encryption paths share it.
        final SmimeHandler handler = SmimeHandlerFactory.getHandler();
        // The writer's boolean result reports whether it wrote the body itself: true on both
        // S/MIME paths, false for a plain message.
        Rfc822Output.writeTo(context, message, outputStream, false, true, null,
                new Rfc822Output.ExtendedWriter() {

                    @Override
                    public boolean write(EmailContent.Message message, String boundary, Writer writer,
                            boolean writeIndentationWhenAppropriate,
                            List<EmailContent.Attachment> attachments, String[] mimeTypes, Account account)
                            throws MessagingException {
                        // Encryption is checked first, so a message that is both encrypted and
                        // signed takes this branch, and its signing happens inside the encrypted
                        // payload.
                        if (message.isEncrypted()) {
                            writeEncryptedMessage(handler, boundary, writer, writeIndentationWhenAppropriate,
                                    attachments, mimeTypes, context, message.isSigned(), account,
                                    Rfc822Output.getRecipients(message));
                            return true;
                        } else if (message.isSigned()) {
                            writeSignedMessage(handler, boundary, writer, writeIndentationWhenAppropriate,
                                    attachments, mimeTypes, context, account);
                            return true;
                        } else {
                            return false;
                        }
                    }

                });

    }

    /**
     * Writes a signed message.
     *
     * @throws MessagingException
     */
    private static void writeSignedMessage(SmimeHandler handler, String boundary, Writer writer,
            boolean isPlainText, List<EmailContent.Attachment> attachments, String[] mimeTypes,
            Context context, Account account) throws MessagingException {

        File msgFile = null;
        FileInputStream fileInputStream = null;

        try {
            // The boundary is the temp-file prefix; File.createTempFile throws
            // IllegalArgumentException for a prefix under three characters, which the IOException
            // handler does not catch.
            msgFile = File.createTempFile(boundary, null, context.getCacheDir());

            // For micalg value M and boundary B this writes multipart/signed;
            // protocol="application/pkcs7-signature"; micalg=M; boundary="B".
            Rfc822Output.writeHeader(writer, "Content-Type", "multipart/signed; protocol="
                    + "\"application/pkcs7-signature\"; micalg=" + handler.getMicalg(context, account)
                    + "; boundary=\"" + boundary + "\"");
            writer.write("\r\n");
            Rfc822Output.writeBoundary(writer, boundary, false);
            writer.flush();

            // Write the body; the temp file is then read to compute the signature
            Rfc822Output.writeBody(attachments, writer, mimeTypes, context, msgFile, true,
                    isPlainText);
            writer.write("\r\n");
            // This boundary opens the signature part, whose headers and blank line must precede
            // the base64 signature.
            Rfc822Output.writeBoundary(writer, boundary, false);

            Rfc822Output.writeHeader(writer, "Content-Type",
                    "application/pkcs7-signature; name=smime.p7s; smime-type=signed-data");
            Rfc822Output.writeHeader(writer, "Content-Transfer-Encoding", "base64");
            Rfc822Output.writeHeader(writer, "Content-Disposition", "attachment; filename=\"smime.p7s\"");
            writer.write("\r\n");
            writer.flush();

            // Opened only after writeBody has finished, so the signature is computed from the
            // complete body copy.
            fileInputStream = new FileInputStream(msgFile);
            handler.writeSignature(context, fileInputStream, account, writer);
            writer.write("\r\n");
            Rfc822Output.writeBoundary(writer, boundary, true);
            writer.flush();
        } catch (IOException ie) {
            // IOException is rethrown as SMIME_SIGNING_ERROR. The encrypted path uses
            // SMIME_ENCRYPTION_ERROR.
            throw new MessagingException(MessagingException.SMIME_SIGNING_ERROR,
                    ie.getMessage(), ie);
        } finally {
            // closeQuietly accepts null, which covers a failure before the stream was opened; a
            // failed delete is logged rather than thrown, so cleanup does not replace the original
            // error.
            IOUtils.closeQuietly(fileInputStream);
            if (msgFile != null && msgFile.exists() && !msgFile.delete()) {
                Elog.printError(SmimeOutput.class, "Not able to delete file " + msgFile.getName());
            }
        }
    }

    /**
     * Writes an encrypted message, signing its content first when asked to.
     *
     * @throws MessagingException
     */
    private static void writeEncryptedMessage(SmimeHandler handler, String boundary, Writer writer,
            boolean isPlainText, List<EmailContent.Attachment> attachments, String[] mimeTypes,
            Context context, boolean signed, Account account, Address[] to)
            throws MessagingException {

        File msgFile = null;
        InputStream inputStream = null;

        OutputStreamWriter fileWriter = null;
        try {
            // For boundary B the temp prefix is B when unsigned and B-SignedPart when signed; only
            // the file name changes.
            String type = boundary;
            String suffix = null;

            if (signed) {
                suffix = "-SignedPart";
                type = type + suffix;
            }

            msgFile = File.createTempFile(type, null, context.getCacheDir());

            // The enveloped-data headers go straight to the outer writer, ahead of the base64
            // ciphertext written below.
            Rfc822Output.writeHeader(writer, "Content-Type",
                    "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=enveloped-data");
            Rfc822Output.writeHeader(writer, "Content-Transfer-Encoding", "base64");
            Rfc822Output.writeHeader(writer, "Content-Disposition", "attachment; filename=\"smime.p7m\"");

            if (signed) {
                // When signed, the whole multipart/signed entity (headers, body and signature)
                // goes into the temp file through this writer instead of the outer one, and that
                // file becomes the plaintext to encrypt. An IOException while signing surfaces as
                // SMIME_SIGNING_ERROR, because writeSignedMessage converts it before it reaches
                // the catch here.
                fileWriter = new OutputStreamWriter(new FileOutputStream(msgFile));
                writeSignedMessage(handler, boundary, fileWriter, isPlainText, attachments,
                        mimeTypes, context, account);
            } else {
                // Unsigned: writeBody gets the outer writer and the temp file with the flag false,
                // and the temp file is read back below as the data to encrypt.
                Rfc822Output.writeBody(attachments, writer, mimeTypes, context, msgFile, false,
                        isPlainText);
            }
            writer.write("\r\n");
            writer.flush();

            // Read only after the signed or plain content has been written and flushed into the
            // file.
            inputStream = new FileInputStream(msgFile);
            handler.writeEncrypted(context, inputStream, account, writer, to);
        } catch (IOException ie) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    ie.getMessage(), ie);
        } finally {
            IOUtils.closeQuietly(inputStream);
            if (msgFile != null && msgFile.exists() && !msgFile.delete()) {
                Elog.printError(SmimeOutput.class, "Not able to delete file " + msgFile.getName());
            }
            IOUtils.closeQuietly(fileWriter);
        }
    }
}
