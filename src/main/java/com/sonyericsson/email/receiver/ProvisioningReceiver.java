package com.sonyericsson.email.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.email.R;
import com.velnenor.mail.log.Elog;

/**
 * Handles incoming requests for email provisioning.
 * <p>
 * Supported broadcast actions:
 * <ul>
 * <li>{@link #ACTION_MESSAGE_IDENTIFY} - Answers with an account name for email related sync
 * messages
 * <li>{@link #ACTION_PROVISIONING} and {@link #ACTION_PROVISIONING_TEST} - pass the
 * configuration data on to ProvisioningReceiverProcessorService.
 * </ul>
 */
public class ProvisioningReceiver extends BroadcastReceiver {

    /**
     * This intent action is expected for identification of sync messages that should reach the
     * email app.
     */
    public static final String ACTION_MESSAGE_IDENTIFY =
            "com.sonyericsson.android.omacp.CLIENT_IDENTITY";

    /**
     * Provisioning request carrying the configuration data.
     */
    public static final String ACTION_PROVISIONING =
            "com.sonyericsson.android.omacp.CLIENT_PROVISIONING";

    /**
     * Set to only work during debug/test runs.
     */
    public static final String ACTION_PROVISIONING_TEST =
            "com.sonyericsson.android.omacp.CLIENT_PROVISIONING_TEST";

    private String protocolNameForPort(String port) {
        if (port.equals("25")) {
            return "SMTP";
        } else if (port.equals("110")) {
            return "POP3";
        } else if (port.equals("143")) {
            return "IMAP";
        } else {
            return "UNKNOWN";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Elog.info(ProvisioningReceiver.class, "Received:" + intent);

        if (intent.getAction().equals(ACTION_MESSAGE_IDENTIFY)) {
            String data = intent.getDataString();
            Elog.info(ProvisioningReceiver.class, ACTION_MESSAGE_IDENTIFY + ": " + data);

            if (TextUtils.isEmpty(data)) {
                return;
            }

            int dataLoc = data.indexOf("//");
            String protocolPort = data.substring(dataLoc + 2);
            if (protocolPort.equals("25") || protocolPort.equals("110")
                    || protocolPort.equals("143")) {
                String accType = protocolNameForPort(protocolPort);
                setResultData(context.getString(R.string.app_name) + "-" + accType);
            } else {
                String protocolSymbol = protocolNameForPort(protocolPort);
                Elog.info(ProvisioningReceiver.class, "ProtocolSymbol = " + protocolSymbol);
            }

        } else if (intent.getAction().equals(ACTION_PROVISIONING)) {
            ProvisioningReceiverProcessorService.startProvisioning(context, intent);
            setResultCode(Activity.RESULT_OK);
        } else if (intent.getAction().equals(ACTION_PROVISIONING_TEST)) {
            ProvisioningReceiverProcessorService.startProvisioning(context, intent);
        }
    }
}
