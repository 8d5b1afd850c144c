/*
 * Builds and runs an EAS Settings command that can fetch out-of-office info, apply out-of-office
 * settings and send a recovery password in one request. The public methods set fields and then
 * call performOperation; getRequestEntity writes a block for each field that is set, and
 * handleResponse parses the reply, forwards the recovery password and copies fetched settings into
 * resultBundle. The prepared flag records that a caller has set something, and fetchOofResult
 * refuses to run without it. applyOofSettings and buildOofErrorBundle turn the operation result
 * into an "oof_error_code" bundle entry.
 */
package com.velnenor.exchange.eas;

import android.content.Context;
import android.os.Bundle;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.OofSettings;
import com.velnenor.emailcommon.service.PolicyServiceProxy;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.adapter.SettingsParser;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.security.SecureRandom;

import org.apache.http.HttpEntity;

/**
 * Performs POST request for sending EAS protocol-based settings
 * for sync flow.
 */
public class EasSettings extends EasOperation {
    private boolean oofRequested;
    private String recoveryPassword;
    /**
     * When non-null, the request asks for current settings and handleResponse stores the parsed
     * settings here under "oof_settings".
     */
    private Bundle resultBundle;
    private OofSettings oofSettings;
    private boolean prepared = false;

    public EasSettings(Context context, Account account) {
        super(context, account);
    }

    public EasSettings(EasOperation operation) {
        super(operation);
    }

    /**
     * Start and end times are written only when oofState is 2. Three reply-message blocks follow,
     * each holding an enabled flag, text and a body type; bodyType 0 gives "HTML", any other value
     * "TEXT".
     */
    private void writeOofSettings(final Serializer serializer,
            final OofSettings oofSettings) {
        serializer.start(1161).start(1160);
        serializer.data(1162, String.valueOf(oofSettings.oofState));
        if (oofSettings.oofState == 2) {
            serializer.data(1163, oofSettings.startTime);
            serializer.data(1164, oofSettings.endTime);
        }
        serializer.start(1165);
        serializer.tag(1166);
        serializer.data(1169, oofSettings.internalReplyEnabled ? "1" : "0");
        serializer.data(1170, oofSettings.internalMessage);
        serializer.data(1171, oofSettings.bodyType == 0 ? "HTML" : "TEXT");
        serializer.end();
        serializer.start(1165);
        serializer.tag(1167);
        serializer.data(1169, oofSettings.externalKnownReplyEnabled ? "1" : "0");
        serializer.data(1170, oofSettings.externalKnownMessage);
        serializer.data(1171, oofSettings.bodyType == 0 ? "HTML" : "TEXT");
        serializer.end();
        serializer.start(1165);
        serializer.tag(1168);
        serializer.data(1169, oofSettings.externalUnknownReplyEnabled ? "1" : "0");
        serializer.data(1170, oofSettings.externalUnknownMessage);
        serializer.data(1171, oofSettings.bodyType == 0 ? "HTML" : "TEXT");
        serializer.end();

        serializer.end().end();
    }

    /**
     * Asks the server for the current out-of-office settings with a plain-text body.
     */
    private void writeOofInfoRequest(Serializer serializer) {
        serializer.start(1161).start(1159);
        serializer.data(1171, "TEXT");
        serializer.end().end();
    }

    /**
     * Writes the recovery password block to the request.
     */
    private void writeRecoveryPassword(Serializer serializer) {
        serializer.start(1172).start(1160);
        serializer.data(1173, recoveryPassword);
        serializer.end().end();
    }

    @Override
    protected String getCommand() {
        return "Settings";
    }

    /**
     * The recovery password is passed on only after a successful parse. The method returns 1 on
     * success and -99 otherwise.
     */
    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        SettingsParser settingsParser = new SettingsParser(response.getInputStream());
        boolean success = settingsParser.parse();
        if (success) {
            if (recoveryPassword != null) {
                Elog.info(EasSettings.class, "Setting new recovery password to DPM");
                PolicyServiceProxy.setRecoveryPasswordAsync(mContext, recoveryPassword);
            }
            if (resultBundle != null) {
                OofSettings settings = settingsParser.getOofSettings();
                resultBundle.putParcelable("oof_settings", settings);
            }
        }
        return success ? 1 : -99;
    }

    /**
     * Blocks are written in a fixed order under one root element; unset fields add nothing, so an
     * unprepared call sends an empty root.
     */
    @Override
    protected HttpEntity getRequestEntity() {
        Serializer serializer = new Serializer();
        serializer.start(1157);
        if (oofRequested) {
            writeOofInfoRequest(serializer);
        }
        if (recoveryPassword != null) {
            // add recovery-strong-password block
            writeRecoveryPassword(serializer);
        }
        if (resultBundle != null) {
            writeOofInfoRequest(serializer);
        }
        if (oofSettings != null) {
            writeOofSettings(serializer, oofSettings);
        }
        serializer.end().done();
        return makeEntity(serializer);
    }

    /**
     * Marks the operation as prepared and makes the next request include the
     * data added by {@link #appendRequestData(Serializer)}.
     */
    public void prepareOofRequest() {
        oofRequested = true;
        prepared = true;
    }

    /**
     * Runs the operation; one of the prepare methods must have been called before.
     *
     * @return the result of the operation.
     */
    public int fetchOofResult() {
        // Guards against running with no request block set.
        if (!prepared) {
            throw new IllegalStateException(
                    "At least on of the 'prepare' methods "
                    + "need to have been previously called.");
        }
        return performOperation();
    }

    /**
     * The settings stay stored on this instance, so any later run also sends them. Result -99 maps
     * to error code 0, -4 to 1 and 1 to -1; other results return an empty bundle.
     */
    public Bundle applyOofSettings(OofSettings settings) {
        oofSettings = settings;
        int result = performOperation();
        Bundle returnBundle = new Bundle();
        int error;
        switch (result) {
            case -99:
                error = 0;
                returnBundle.putInt("oof_error_code", error);
                break;
            case -4:
                error = 1;
                returnBundle.putInt("oof_error_code", error);
                break;
            case 1:
                error = -1;
                returnBundle.putInt("oof_error_code", error);
                break;
            default:
                // Other results leave the bundle empty.
                break;
        }
        return returnBundle;
    }

    /**
     * Sets the recovery password to be sent to the server.
     *
     * @param password the recovery password
     */
    public void setRecoveryPassword(String password) {
        recoveryPassword = password;
        // A null password still marks the operation prepared, but getRequestEntity then writes no
        // password block.
        prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * resultBundle is set before performOperation so that the request asks for settings and
     * handleResponse fills the same bundle; the error code is added to it afterwards.
     */
    public Bundle buildOofErrorBundle() {
        // Bundle that receives the OOF info and error code
        resultBundle = new Bundle();
        int result = performOperation();
        switch (result) {
            case -99:
                resultBundle.putInt("oof_error_code", 0);
                break;
            case -4:
                resultBundle.putInt("oof_error_code", 1);
                break;
            case 1:
                resultBundle.putInt("oof_error_code", -1);
                break;
            default:
                // Other results leave the error code unset.
                break;
        }
        return resultBundle;
    }

    /**
     * Each character is an independent digit from 0 to 9 drawn from SecureRandom; for example 4
     * gives a four-character string such as "0381", keeping leading zeros. Zero or a negative
     * count returns an empty string.
     */
    public static String generateRandomDigits(int digits) {
        StringBuffer strBuff = new StringBuffer(digits);
        SecureRandom random = new SecureRandom();
        int value = 0;
        for (int i = 0; i < digits; i++) {
            value = random.nextInt(10);
            strBuff.append(value);
        }

        return strBuff.toString();
    }
}
