/*
 * Processes S/MIME mail in two directions. Incoming messages are written whole to a per-account,
 * per-message file by storeMessage. loadSmimeMessage later reads that file back and, when S/MIME
 * is enabled, hands it to processMessage, which decrypts first, then checks the signature, and
 * records each outcome on the stored message through its mark methods. Outgoing content is signed
 * or encrypted by writeSignature and writeEncrypted, which write the result to a Writer. Each
 * library call reports through a TaskOutput callback that completes a SettableFuture, and the
 * caller blocks on get() until that happens.
 */
package com.velnenor.email.security;

import android.content.Context;
import android.net.Uri;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.SettableFuture;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.mail.Body;
import com.velnenor.emailcommon.mail.BodyPart;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Multipart;
import com.velnenor.emailcommon.mail.Part;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.mail.log.Elog;
import com.velnenor.smime.Contact;
import com.velnenor.smime.Crypto;
import com.velnenor.smime.Signature;
import com.velnenor.smime.SmimeContact;
import com.velnenor.smime.SmimeCrypto;
import com.velnenor.smime.SmimeKeyStore;
import com.velnenor.smime.SmimeSignature;
import com.velnenor.smime.TaskError;
import com.velnenor.smime.TaskOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;

public class SmimeHandler {

    /**
     * Used for embedded and detached verification, signing, digest names and the list of supported
     * signature algorithms.
     */
    protected SmimeSignature mSignature;

    /**
     * Used for decryption, encryption and the list of supported cipher algorithms.
     */
    protected SmimeCrypto mCrypto;

    /**
     * Consulted only by checkRecipients, to look up each recipient's certificate.
     */
    protected SmimeKeyStore mKeyStore;

    /**
     * Package-private, so callers in this package supply the three collaborators; none is checked
     * for null.
     */
    SmimeHandler(SmimeSignature smimeSignature, SmimeCrypto smimeCrypto, SmimeKeyStore smimeKeyStore) {
        mSignature = smimeSignature;
        mCrypto = smimeCrypto;
        mKeyStore = smimeKeyStore;
    }

    /**
     * Returns the message passed in, except when an opaque-signed message verifies; then it
     * returns the message parsed from the unwrapped content. A detached signature never replaces
     * the message. A message that matches neither signed form leaves isValid false, so it is
     * marked as a security failure. MessagingException and IOException are not rethrown: they mark
     * the failure and return the message as it stands.
     */
    private MimeMessage verifyOrDecrypt(Context context, MimeMessage message,
            EmailContent.Message storedMessage, String senderEmail) {
        MimeMessage verifiedMessage = message;
        ByteArrayOutputStream baos = null;
        try {
            Body body = verifiedMessage.getBody();
            boolean isValid = false;
            // In the detached form, the multipart carries one signature part and one content part.
            // The content is read as the whole part, headers included, through readPart; only the
            // signature is read as a bare body.
            if (SmimeUtility.isDetachedSignature(verifiedMessage)) {
                Part signedPart = findPart((Multipart)body, true);
                if (signedPart == null) {
                    throw new MessagingException("No signature part");
                }
                byte[] signature = readBody(signedPart.getBody());
                // A signature part with no body leaves isValid false, which ends in
                // markSecurityFailed below.
                if (signature != null) {
                    Part messagePart = findPart((Multipart)body, false);
                    byte[] messageBytes = readPart(messagePart);
                    isValid = verifyDetachedSignature(context, senderEmail, messageBytes, signature);
                }
            } else if (SmimeUtility.isOpaqueSigned(verifiedMessage)) {
                byte[] byteBody = readBody(body);
                // 1024 is only the starting capacity; the stream grows to hold the full unwrapped
                // content.
                baos = new ByteArrayOutputStream(1024);
                isValid = verifyEmbeddedSignature(context, senderEmail, byteBody, baos);
                // On failure the original signed message is kept, so the caller still has
                // something to display.
                if (isValid) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                    MimeMessage verifiedMessageTmp = new MimeMessage(bais);
                    verifiedMessage = verifiedMessageTmp;
                    bais.close();
                }
            }
            if (isValid) {
                storedMessage.markSignatureValid();
            } else {
                storedMessage.markSecurityFailed();
            }
        } catch (MessagingException e) {
            storedMessage.markSecurityFailed();
        } catch (IOException e) {
            storedMessage.markSecurityFailed();
        } finally {
            IOUtils.closeQuietly(baos);
        }
        return verifiedMessage;
    }

    /**
     * Returns the first part whose detached-signature test equals securityPart, or null. For parts
     * [text, signature], true gives index 1 and false gives index 0.
     */
    private Part findPart(Multipart multipart, boolean securityPart) {
        for (int i = 0, count = multipart.getCount(); i < count; i++) {
            BodyPart part = multipart.getBodyPart(i);
            if ((securityPart && SmimeUtility.isDetachedSignature(part)) ||
                    (!securityPart && !SmimeUtility.isDetachedSignature(part))) {
                return part;
            }
        }
        return null;
    }

    /**
     * First From address, or null when the header is absent or empty.
     */
    private String getSender(MimeMessage message) {
        Address[] froms = message.getFrom();
        return ((froms != null && froms.length > 0) ? froms[0].getAddress() : null);
    }

    /**
     * The body is Base64-decoded as it is read (flag 0 is the default mode), and the verified
     * inner content is written to baos. The result is true only when the writeError callback
     * receives a null error. Every exception is logged and turned into false.
     */
    private boolean verifyEmbeddedSignature(Context context, String senderEmail, byte[] byteBody,
            OutputStream baos) {
        Base64InputStream messageIn = null;
        try {
            messageIn = new Base64InputStream(new ByteArrayInputStream(byteBody),
                    0/*flag*/);
            SettableFuture<Boolean> future = SettableFuture.create();
            mSignature.verifyEmbedded(messageIn, senderEmail,
                    baos, new SmimeTaskOutput() {
                @Override
                public void writeError(OutputStream outputStream, TaskError error) {
                    // The superclass call keeps the debug log entry before the future is
                    // completed.
                    super.writeError(outputStream, error);
                    future.set(error == null);
                }
            }, context);
            // Blocks until the library invokes writeError; the future's value is the verification
            // result.
            return future.get();
        } catch (SecurityException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (ExecutionException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (InterruptedException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (Exception e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } finally {
            IOUtils.closeQuietly(messageIn);
        }
        return false;
    }

    /**
     * Only the signature is Base64-decoded; the message bytes go to the library unchanged. The
     * result comes from the writeError callback, as in the embedded case.
     */
    private boolean verifyDetachedSignature(Context context, String senderEmail, byte[] message,
            byte[] signature) {
        Base64InputStream signatureIn = null;
        ByteArrayInputStream messageBis = null;
        try {
            signatureIn = new Base64InputStream(new ByteArrayInputStream(signature), 0/*flag*/);
            messageBis = new ByteArrayInputStream(message);

            SettableFuture<Boolean> future = SettableFuture.create();
            mSignature.verifyDetached(messageBis, signatureIn, senderEmail,
                    new SmimeTaskOutput() {
                @Override
                public void writeError(OutputStream outputStream, TaskError error) {
                    super.writeError(outputStream, error);
                    future.set(error == null);
                }
            }, context);
            return future.get();
        } catch (SecurityException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (ExecutionException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (InterruptedException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (Exception e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } finally {
            IOUtils.closeQuietly(messageBis);
            IOUtils.closeQuietly(signatureIn);
        }
        return false;
    }

    /**
     * Decrypts with the key for the given address and writes the plaintext to out. Success is
     * signalled through writeErrorMessage with a null error. Any exception is logged and gives
     * false.
     */
    private boolean decryptToStream(Context context, byte[] body, OutputStream out,
                String email) {
        Base64InputStream messageIn = null;
        try {
            messageIn = new Base64InputStream(new ByteArrayInputStream(body), 0/*flag*/);
            SettableFuture<Boolean> future = SettableFuture.create();
            mCrypto.decrypt(messageIn, email, out,  new SmimeTaskOutput() {
                @Override
                public void writeErrorMessage(OutputStream outputStream, TaskError error) {
                    super.writeErrorMessage(outputStream, error);
                    future.set(error == null);
                }
            }, context);
            return future.get();
        } catch (SecurityException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (ExecutionException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (InterruptedException e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } catch (Exception e) {
            Elog.warn(SmimeHandler.class, e.toString());
        } finally {
            IOUtils.closeQuietly(messageIn);
        }
        return false;
    }

    /**
     * Returns null for a null body, which callers treat as having no content. An IOException is
     * rethrown as a MessagingException so callers handle a single exception type.
     */
    private byte[] readBody(Body body) throws MessagingException {
        if (body == null) {
            return null;
        }

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            body.writeTo(baos);
            baos.flush();
            return baos.toByteArray();
        } catch (IOException ioe) {
            throw new MessagingException(ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Unlike readBody, this writes the whole part with its headers. The caller passes the result
     * as the signed content for detached verification.
     */
    private byte[] readPart(Part part) throws MessagingException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            part.writeTo(baos);
            baos.flush();
            return baos.toByteArray();
        } catch (IOException ioe) {
            throw new MessagingException(ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * The sender always takes index 0 and targets follow in order; two targets give [sender, t0,
     * t1]. targets must not be null because its length is read directly.
     */
    private Contact[] buildContacts(Address[] targets, String senderEmail) {
        SmimeContact[] contacts;
        int contactsLength = targets.length + 1;
        contacts = new SmimeContact[contactsLength];
        contacts[0] = new SmimeContact();
        contacts[0].alias = senderEmail;
        for (int i = 0; i < targets.length; i++) {
            contacts[i + 1] = new SmimeContact();
            contacts[i + 1].alias = targets[i].getAddress();
        }
        return contacts;
    }

    /**
     * Failures to create the directory or the file are only logged. If the file already exists,
     * createNewFile returns false and the FileOutputStream truncates the existing file. A path
     * that cannot be opened surfaces as an IOException from the constructor.
     */
    private FileOutputStream createMessageFile(Context context, EmailContent.Message message)
            throws IOException {
        File directory = SmimeUtility.getMessageDirectory(context, message.accountKey);
        if (!directory.exists() && !directory.mkdirs()) {
            Elog.warn(SmimeHandler.class, "Not able to create directory for " + directory.getName());
        }

        File file = SmimeUtility.getMessageFile(context, message.accountKey, message.id);
        if (!file.createNewFile()) {
            Elog.warn(SmimeHandler.class, "Not able to create file " + file);
        }
        return new FileOutputStream(file);
    }

    /**
     * Picks the decryption key by the address of the account that owns storedMessage.id. Success
     * returns the parsed plaintext and marks it decrypted. A library failure keeps the original
     * and marks decryption failed. A missing account or an I/O error marks a security failure
     * instead.
     */
    private MimeMessage decryptMessage(Context context, MimeMessage message,
            EmailContent.Message storedMessage) {
        MimeMessage decryptedMessage = message;
        ByteArrayOutputStream baos = null;
        try {
            Body body = message.getBody();
            byte[] encryptedMessage = readBody(body);
            baos = new ByteArrayOutputStream(1024);
            Account account =
                    Account.getAccountForMessageId(context, storedMessage.id);
            if (account == null) {
                throw new MessagingException("No account for messageId " + storedMessage.id);
            }
            if (decryptToStream(context, encryptedMessage, baos, account.getEmailAddress())) {
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                MimeMessage decryptedMessageTmp = new MimeMessage(bais);
                decryptedMessage = decryptedMessageTmp;
                bais.close();
                storedMessage.markDecrypted();
            } else {
                storedMessage.markDecryptionFailed();
            }
        } catch (MessagingException e) {
            storedMessage.markSecurityFailed();
        } catch (IOException e) {
            storedMessage.markSecurityFailed();
        } finally {
            IOUtils.closeQuietly(baos);
        }
        return decryptedMessage;
    }

    /**
     * Reads the file written by storeMessage, so storeMessage must have run for this message
     * first. The whole file is held in memory, and an OutOfMemoryError is logged and turned into a
     * MessagingException. When S/MIME is disabled, the raw parsed message is returned unprocessed.
     */
    public MimeMessage loadSmimeMessage(Context context, EmailContent.Message storedMessage)
            throws MessagingException {
        Uri uri = Uri.fromFile(SmimeUtility.getMessageFile(context, storedMessage.accountKey,
                storedMessage.id));
        InputStream in = null;
        try {
            in = new FileInputStream(uri.getPath());
            // The file is copied into memory and parsed from a byte array, so the file stream can
            // be closed regardless of how parsing goes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            IOUtils.copy(in, bos);
            bos.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            MimeMessage message = new MimeMessage(bais);
            bais.close();
            if (SmimeUtility.isSmimeEnabled(context)) {
                message = processMessage(context, message, storedMessage);
            }
            return message;
        } catch (IOException ioe) {
            throw new MessagingException("Failed to decode smime message", ioe);
        } catch (OutOfMemoryError oome) {
            Elog.errorWithThrowable(SmimeHandler.class, "Smime: Failed to decode large message.", oome);
            throw new MessagingException("Failed to decode smime message", oome);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Fixed value that ignores account and policy settings, unlike getSignatureAlgorithm.
     */
    public Signature.SignatureAlgorithm getDefaultSignatureAlgorithm() {
        return Signature.SignatureAlgorithm.RSA_SHA1;
    }

    /**
     * Asks the signature library for the digest name of the algorithm resolved for the account.
     * When no algorithm resolves, it returns "unknown".
     */
    public String getMicalg(Context context, Account account) {
        Signature.SignatureAlgorithm sigAlg = getSignatureAlgorithm(context, account);
        return (sigAlg != null) ? mSignature.getDigestName(sigAlg) : "unknown";
    }

    /**
     * security is set to 1 only after the full write succeeds; an IOException leaves it unchanged
     * and is rethrown as a MessagingException.
     */
    public void storeMessage(Context context, MimeMessage message, EmailContent.Message storedMessage)
            throws MessagingException {
        FileOutputStream out = null;
        try {
            out = createMessageFile(context, storedMessage);
            message.writeTo(out);
            storedMessage.security = 1;
        } catch (IOException ioe) {
            throw new MessagingException("failed to store Smime message", ioe);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Signs the stream with the account's resolved algorithm and address, passing false unchanged
     * to the library. A signing error completes the future exceptionally, so get() throws an
     * ExecutionException, which is reported as SMIME_SIGNING_ERROR.
     */
    public void writeSignature(Context context, InputStream in, Account account, Writer writer)
            throws MessagingException {
        org.apache.commons.io.output.ByteArrayOutputStream baos = null;
        try {
            baos = new org.apache.commons.io.output.ByteArrayOutputStream();

            SettableFuture<Boolean> future = SettableFuture.create();
            mSignature.sign(in, getSignatureAlgorithm(context, account),
                    account.getEmailAddress(), false, baos, new SmimeTaskOutput() {
                @Override
                public void writeErrorCode(OutputStream outputStream, TaskError error) {
                    // set(true) only takes effect when no exception was set, because a
                    // SettableFuture completes just once.
                    if (error != null) {
                        future.setException(new Exception("Unable to sign message: "
                                + error.getDescription()));
                    }
                    future.set(true);
                }
            }, context);
            future.get();

            // The signed output is converted with the platform default charset before it is
            // written.
            String sigMessage = baos.toString();
            writer.write(sigMessage);
        } catch (IllegalArgumentException e) {
            throw new MessagingException(MessagingException.SMIME_SIGNING_ERROR,
                    e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new MessagingException(MessagingException.SMIME_SIGNING_ERROR,
                    e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new MessagingException(MessagingException.SMIME_SIGNING_ERROR,
                    e.getMessage(), e);
        } catch (ExecutionException e) {
            throw new MessagingException(MessagingException.SMIME_SIGNING_ERROR,
                    e.getMessage(), e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.SMIME_SIGNING_ERROR,
                    e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Encrypts for the sender plus every target, with the account's resolved cipher. The output is
     * Base64-encoded into memory and then written as a string. Any library, I/O or argument
     * failure becomes SMIME_ENCRYPTION_ERROR.
     */
    public void writeEncrypted(Context context, InputStream in, Account account, Writer writer,
            Address[] targets) throws MessagingException {
        org.apache.commons.io.output.ByteArrayOutputStream baos = null;
        Base64OutputStream bos = null;
        try {
            baos = new org.apache.commons.io.output.ByteArrayOutputStream();
            SettableFuture<Boolean> future = SettableFuture.create();
            Contact[] contacts = buildContacts(targets, account.getEmailAddress());
            // NO_CLOSE lets closing the Base64 stream flush its final characters while leaving
            // baos open to be read.
            bos = new Base64OutputStream(baos, android.util.Base64.NO_CLOSE);
            mCrypto.encrypt(in, getCryptoAlgorithm(context, account), contacts, bos,
                    new SmimeTaskOutput() {
                @Override
                public void writeErrorReport(OutputStream outputStream, TaskError error) {
                    if (error != null) {
                        // A library error makes the later get() throw an ExecutionException; the
                        // following set(true) then has no effect.
                        future.setException(new Exception(error.getDescription()));
                    }
                    future.set(true);
                }
            }, context);
            future.get();
            // Must come before reading baos; otherwise the trailing Base64 characters and padding
            // would be missing from the output.
            bos.close();

            String encryptedMessage = baos.toString();
            writer.write(encryptedMessage);
        } catch (NoSuchAlgorithmException e) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    e.getMessage(), e);
        } catch (SecurityException e) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    e.getMessage(), e);
        } catch (ExecutionException e) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    e.getMessage(), e);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * A null or empty list returns without checks. The loop stops at the first address with no
     * stored certificate and names it in the exception. The sender's own certificate is not
     * checked here.
     */
    public void checkRecipients(Context context, Address[] targets) throws MessagingException {
        if (targets == null || targets.length == 0) {
            return;
        }
        try {
            for (Address target : targets) {
                String address = target.getAddress();
                if (mKeyStore.getEmailCertificate(address, context) == null) {
                    throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                            "No certificate found for " + address);
                }
            }
        } catch (CertificateException certificateException) {
            throw new MessagingException(MessagingException.SMIME_ENCRYPTION_ERROR,
                    certificateException.getMessage(), certificateException);
        }
    }

    /**
     * The sender is read from the outer message before decryption. Decryption runs first so that a
     * signature inside the encrypted content is checked too. For example, an encrypted message
     * that wraps an opaque-signed one is decrypted, found signed, and then verified.
     */
    @VisibleForTesting
    MimeMessage processMessage(Context context, MimeMessage orgMessage,
            EmailContent.Message storedMessage) {
        MimeMessage processedMessage = orgMessage;
        String senderEmail = getSender(processedMessage);
        if (SmimeUtility.isEncrypted(processedMessage)) {
            processedMessage = decryptMessage(context, processedMessage, storedMessage);
        }
        if (SmimeUtility.isSigned(processedMessage)) {
            processedMessage = verifyOrDecrypt(context, processedMessage, storedMessage,
                    senderEmail);
        }
        return processedMessage;
    }

    /**
     * Fixed value that ignores account and policy settings, unlike getCryptoAlgorithm.
     */
    public Crypto.CryptoAlgorithm getDefaultCryptoAlgorithm() {
        return Crypto.CryptoAlgorithm.TRIPLE_DES;
    }

    /**
     * The policy value wins when present. Otherwise the account's stored name is parsed with
     * valueOf; an unknown or null name throws, which is caught and logged, and null is returned.
     */
    @VisibleForTesting
    Signature.SignatureAlgorithm getSignatureAlgorithm(Context context, Account account) {
        Signature.SignatureAlgorithm sigAlg = null;
        SmimePolicies policies = SmimePolicies.create(context, account);
        sigAlg = policies.getSignatureAlgorithm();
        if (sigAlg == null) {
            try {
                sigAlg = Signature.SignatureAlgorithm.valueOf(account.getSmimeSignatureAlgorithm());
            } catch (Exception e) {
                Elog.warn(SmimeHandler.class, "getSignatureAlgorithm: "
                        + account.getSmimeSignatureAlgorithm() + " algorithm not found");
            }
        }
        return sigAlg;
    }

    /**
     * Resolved the same way as getSignatureAlgorithm: policy first, then the account's stored
     * name. It returns null when neither gives a known algorithm.
     */
    @VisibleForTesting
    Crypto.CryptoAlgorithm getCryptoAlgorithm(Context context, Account account) {
        Crypto.CryptoAlgorithm crypAlg = null;
        SmimePolicies policies = SmimePolicies.create(context, account);
        crypAlg = policies.getCryptoAlgorithm();
        if (crypAlg == null) {
            try {
                crypAlg = Crypto.CryptoAlgorithm.valueOf(account.getSmimeCryptoAlgorithm());
            } catch (Exception e) {
                Elog.warn(SmimeHandler.class, "getCryptoAlgorithm: "
                        + account.getSmimeCryptoAlgorithm() + " algorithm not found");
            }
        }
        return crypAlg;
    }

    /**
     * One name per supported algorithm, in the order the library returns them, formatted with
     * toString.
     */
    public String[] getSignatureAlgorithmNames() {
        Signature.SignatureAlgorithm[] algorithms = mSignature.getSupportedAlgorithms();
        String[] names = new String[algorithms.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = algorithms[i].toString();
        }
        return names;
    }

    /**
     * Same mapping as getSignatureAlgorithmNames, applied to the cipher algorithms.
     */
    public String[] getCryptoAlgorithmNames() {
        Crypto.CryptoAlgorithm[] algorithms = mCrypto.getCryptoAlgorithms();
        String[] names = new String[algorithms.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = algorithms[i].toString();
        }
        return names;
    }

    /**
     * Base callback that only logs non-null errors at debug level. Each operation overrides the
     * one method it completes its future from: writeError for verification, writeErrorMessage for
     * decryption, writeErrorCode for signing and writeErrorReport for encryption.
     */
    private static class SmimeTaskOutput implements TaskOutput {

        @Override
        public void writeError(OutputStream outputStream, TaskError error) {
            if (error != null) {
                String errorMessage = error.toString();
                Elog.debug(SmimeHandler.class, "onVerTaskCompleted: " + errorMessage);
            }
        }

        @Override
        public void writeErrorMessage(OutputStream outputStream, TaskError error) {
            if (error != null) {
                String errorMessage = error.toString();
                Elog.debug(SmimeHandler.class, "onDecTaskCompleted: " + errorMessage);
            }
        }

        @Override
        public void writeErrorCode(OutputStream outputStream, TaskError error) {
            if (error != null) {
                String errorMessage = error.toString();
                Elog.debug(SmimeHandler.class, "onSigTaskCompleted: " + errorMessage);
            }
        }

        @Override
        public void writeErrorReport(OutputStream outputStream, TaskError error) {
            if (error != null) {
                String errorMessage = error.toString();
                Elog.debug(SmimeHandler.class, "onEncTaskCompleted: " + errorMessage);
            }
        }
    }
}
