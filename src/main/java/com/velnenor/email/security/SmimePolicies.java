package com.velnenor.email.security;

import android.content.Context;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.smime.ActiveSync;
import com.velnenor.smime.Crypto;
import com.velnenor.smime.Signature;

/**
 * This class will check whether the s/mime policies, if any, are applied on an account.
 * If there are any such policies those will be applied, and applicable options will be
 * set based on it.
 */
public class SmimePolicies {

    private boolean requireSignature;

    private boolean requireEncryption;

    private Signature.SignatureAlgorithm signatureAlgorithm;

    private Crypto.CryptoAlgorithm cryptoAlgorithm;

    private ActiveSync.AllowSmimeEncryptionAlgorithmNegotiation negotiationAlgorithm;

    // True by default; an applied policy may turn it off.
    private boolean allowPlain = true;

    // Turned on when the policy requires signing or encryption, or does not allow
    // plain messages.
    private boolean smimeEnforced = false;

    /**
     * A private constructor which will check for s/mime policies and apply them.
     *
     * @param context
     * @param account
     */
    private SmimePolicies(Context context, Account account) {
        // policyKey 0 means no policy. All fields then keep their defaults: nothing required,
        // plain allowed, not enforced.
        Policy policy = null;
        // Load the policy only if the account has one.
        if (account.policyKey != 0) {
            policy = Policy.load(context, account.policyKey);
        }
        // The policy is applied only when S/MIME is enabled. Otherwise the defaults stay, even if
        // the policy sets S/MIME rules.
        if (policy != null && SmimeUtility.isSmimeEnabled(context)) {
            // if s/mime policies exists, try to apply it.
            applyPolicy(policy);
        }
    }

    /**
     * API to create a new SmimePolicies object.
     *
     * @param context
     * @param account
     * @return SmimePolicies instance
     */
    public static SmimePolicies create(Context context, Account account) {
        // Each call reloads the policy; nothing is cached between instances.
        return new SmimePolicies(context, account);
    }

    /**
     * This API will check for the s/mime policies and apply it.
     */
    protected void applyPolicy(Policy policy) {
        // Called from the constructor on a fresh instance, so smimeEnforced is only ever switched
        // on, never back off.
        this.requireSignature = policy.requireSignedMessages;
        this.requireEncryption = policy.requireEncryptedMessages;

        // Plain messages are allowed unless the policy denies them.
        this.allowPlain = !policy.denyPlainMessages;

        // If any of the flags is enabled, turn on the smimeEnforced flag to true.
        if (requireSignature || requireEncryption || !allowPlain) {
            this.smimeEnforced = true;
        }

        // Set the signature algorithm policy.
        this.signatureAlgorithm = policy.signatureAlgorithm != null &&
                !policy.signatureAlgorithm.isEmpty()
                ? Signature.SignatureAlgorithm.valueOf(policy.signatureAlgorithm) : null;

        // Set the crypto algorithm policy.
        this.cryptoAlgorithm = policy.encryptionAlgorithm != null &&
                !policy.encryptionAlgorithm.isEmpty()
                ? Crypto.CryptoAlgorithm.valueOf(policy.encryptionAlgorithm) : null;

        // Set the negotiation policy.
        this.negotiationAlgorithm = policy.encryptionAlgorithmNegotiation != null &&
                !policy.encryptionAlgorithmNegotiation.isEmpty()
                ? ActiveSync.AllowSmimeEncryptionAlgorithmNegotiation.valueOf(
                policy.encryptionAlgorithmNegotiation) : null;
    }

    /**
     * @return the requireSignature
     */
    public boolean getRequireSignature() {
        return requireSignature;
    }

    /**
     * @return the requireEncryption
     */
    public boolean getRequireEncryption() {
        return requireEncryption;
    }

    /**
     * @return the signatureAlgorithm
     */
    public Signature.SignatureAlgorithm getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * @return the cryptoAlgorithm
     */
    public Crypto.CryptoAlgorithm getCryptoAlgorithm() {
        return cryptoAlgorithm;
    }

    /**
     * @return the smimeEnforced
     */
    public boolean getSmimeEnforced() {
        return smimeEnforced;
    }

    /**
     * Retrieve signing data is required or not.
     */
    public boolean isSigningRequired() {
        return requireSignature || requireSignature ? true : false;
    }

    @Override
    public String toString() {
        // smimeEnforced is left out, since it follows from the first, second and fifth values.
        return requireSignature + " " + requireEncryption + " " + signatureAlgorithm + " "
                + cryptoAlgorithm + " " + allowPlain + " " + negotiationAlgorithm ;
    }
}
