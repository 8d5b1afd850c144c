/*
 * Maps a MessagingException's type code to a pair of title and message string resources, logging a
 * key that names the matched case. getErrorContent does the mapping. getErrorResId keeps only the
 * message resource, and getErrorString and getFormattedErrorString resolve that resource through
 * the context, the latter filling in one argument. Each of these calls goes through
 * getErrorContent, so each lookup writes an error log line.
 */
package com.velnenor.email;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.email.error.MessagingExceptionStringContent;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.mail.log.Elog;

public class MessagingExceptionStrings {

    /**
     * Drops the title resource and returns only the message resource; it still logs through
     * getErrorContent.
     */
    public static int getErrorResId(MessagingException messagingException) {
        MessagingExceptionStringContent messagingExceptionStringContent = getErrorContent(messagingException);
        return messagingExceptionStringContent.getMessageResId();
    }

    public static String getErrorString(Context context, MessagingException messagingException) {
        int errorResId = getErrorResId(messagingException);
        // getString with no arguments leaves any format placeholder in the resource unfilled.
        return context.getResources().getString(errorResId);
    }

    public static String getFormattedErrorString(Context context, MessagingException messagingException, String format) {
        int errorResId = getErrorResId(messagingException);
        // Despite its name, format is not a pattern; it is the single argument substituted into
        // the resource's placeholder.
        return context.getResources().getString(errorResId, format);
    }

    /**
     * Every code gets a message, and any code not listed falls back to the generic network error.
     * Only some cases replace the connection error title. For example, IOERROR_SEND yields the
     * could-not-send title with the network error message, while IOERROR keeps the connection error
     * title.
     */
    public static MessagingExceptionStringContent getErrorContent(MessagingException messagingException) {
        // The mapping keys only on getExceptionType, not on the exception's class; the message
        // text matters only in the few cases that test it.
        int errorCode = messagingException.getExceptionType();
        // Errors without an own title use the connection error title
        int titleStringRes = R.string.error_banner_connection_error_message_title;
        // Every branch, including default, assigns both messageStringRes and key, so both are
        // definitely assigned after the switch.
        int messageStringRes;
        String key;
        // Nine cases replace the default title. Seven of them use the could-not-send title:
        // IOERROR_SEND, SMTP_AUTHENTICATION_FAILED, SEND_QUOTA_EXCEEDED,
        // MESSAGE_PERMANENTLY_REJECTED, MESSAGE_TOO_BIG, ATTACHMENT_NOT_FOUND_ON_CLIENT and
        // FAILED_TO_LOAD_ATTACHMENT. SECURITY_POLICIES_UNSUPPORTED uses the security error title,
        // and IOERROR_DUE_TO_AIRPLANE_MODE uses the airplane mode title.
        switch (errorCode) {
            case MessagingException.TLS_REQUIRED:
                key = "MessagingException.TLS_REQUIRED";
                messageStringRes = R.string.account_setup_failed_tls_required;
                break;
            case MessagingException.AUTH_REQUIRED:
                key = "MessagingException.AUTH_REQUIRED";
                messageStringRes = R.string.account_setup_failed_auth_required;
                break;
            case MessagingException.GENERAL_SECURITY:
                key = "MessagingException.GENERAL_SECURITY";
                messageStringRes = R.string.email_strings_account_setup_ssl_error_txt;
                break;
            case MessagingException.AUTHENTICATION_FAILED:
                key = "MessagingException.AUTHENTICATION_FAILED";
                messageStringRes = R.string.error_banner_authentication_message_description;
                break;
            case MessagingException.SECURITY_POLICIES_REQUIRED:
                key = "MessagingException.SECURITY_POLICIES_REQUIRED";
                messageStringRes = R.string.account_setup_failed_security;
                break;
            case MessagingException.PROTOCOL_VERSION_UNSUPPORTED:
                key = "MessagingException.PROTOCOL_VERSION_UNSUPPORTED";
                messageStringRes = R.string.account_setup_failed_protocol_unsupported;
                break;
            case MessagingException.SECURITY_POLICIES_UNSUPPORTED:
                key = "MessagingException.SECURITY_POLICIES_UNSUPPORTED";
                // This is the only case that uses the security error title.
                titleStringRes = R.string.error_banner_security_error_title;
                messageStringRes = R.string.account_setup_failed_unsupported_policies;
                break;
            case MessagingException.IOERROR_SEND:
                key = "MessagingException.IOERROR_SEND";
                titleStringRes = R.string.error_banner_could_not_send_message_title;
                // Uses the same message as the default branch, so only the title and the logged
                // key set it apart from an unlisted code.
                messageStringRes = R.string.status_network_error;
                break;
            case MessagingException.IOERROR:
                key = "MessagingException.IOERROR";
                messageStringRes = R.string.account_setup_failed_ioerror;
                break;
            case MessagingException.ACCESS_DENIED:
                key = "MessagingException.ACCESS_DENIED";
                messageStringRes = R.string.account_setup_failed_access_denied;
                break;
            case MessagingException.CLIENT_CERTIFICATE_REQUIRED:
                key = "MessagingException.CLIENT_CERTIFICATE_REQUIRED";
                messageStringRes = R.string.account_setup_failed_certificate_required;
                break;
            case MessagingException.CLIENT_CERTIFICATE_ERROR:
                key = "MessagingException.CLIENT_CERTIFICATE_ERROR";
                messageStringRes = R.string.account_setup_failed_certificate_inaccessible;
                break;
            case MessagingException.AUTODISCOVER_AUTHENTICATION_FAILED:
                key = "MessagingException.AUTODISCOVER_AUTHENTICATION_FAILED";
                // TextUtils.isEmpty treats null as empty. A message that is null or "" selects the
                // dialog auth message, while any text selects the general auth issue message.
                messageStringRes = (TextUtils.isEmpty(messagingException.getMessage()))
                        ? R.string.account_setup_failed_dlg_auth_message
                        : R.string.account_setup_failed_general_auth_issue;
                break;
            case MessagingException.SMTP_AUTHENTICATION_FAILED:
                key = "MessagingException.SMTP_AUTHENTICATION_FAILED";
                titleStringRes = R.string.error_banner_could_not_send_message_title;
                messageStringRes = R.string.error_banner_authentication_smtp_message_description;
                break;
            case MessagingException.AUTHENTICATION_FAILED_OR_SERVER_ERROR:
                key = "MessagingException.AUTHENTICATION_FAILED_OR_SERVER_ERROR";
                messageStringRes = R.string.account_setup_failed_check_credentials_message;
                break;
            case MessagingException.UNKNOWN_OR_SELF_SIGNED_CA:
                key = "MessagingException.UNKNOWN_OR_SELF_SIGNED_CA";
                messageStringRes = R.string.account_setup_failed_untrusted_certificate;
                break;
            case MessagingException.CERTIFICATE_VALIDATION_ERROR:
                // Unlike every other case, the key embeds the exception's message, so each log
                // line can differ. A null message is concatenated as the text "null".
                key = "AccountCheckSettingsFragment.+getErrorString.CERTIFICATE_VALIDATION_ERROR message: " + messagingException.getMessage();
                messageStringRes = R.string.account_setup_failed_dlg_certificate_message;
                break;
            case MessagingException.SERVER_ERROR:
                key = "MessagingException.SERVER_ERROR";
                messageStringRes = R.string.error_banner_internal_server_error_message_description;
                break;
            case MessagingException.UNSPECIFIED_SETUP_EXCEPTION:
                key = "MessagingException.UNSPECIFIED_SETUP_EXCEPTION";
                // Uses the same empty-message test as AUTODISCOVER_AUTHENTICATION_FAILED to choose
                // between two server message resources.
                messageStringRes = TextUtils.isEmpty(messagingException.getMessage())
                        ? R.string.account_setup_failed_dlg_server_message
                        : R.string.account_setup_failed_dlg_server_message_fmt;
                break;
            case MessagingException.SEND_QUOTA_EXCEEDED:
                key = "MessagingException.SEND_QUOTA_EXCEEDED";
                titleStringRes = R.string.error_banner_could_not_send_message_title;
                messageStringRes = R.string.error_banner_mailbox_full_on_server_with_account_name;
                break;
            case MessagingException.MESSAGE_PERMANENTLY_REJECTED:
                key = "MessagingException.MESSAGE_PERMANENTLY_REJECTED";
                titleStringRes = R.string.error_banner_could_not_send_message_title;
                messageStringRes = R.string.error_banner_permanently_rejected_message_description;
                break;
            case MessagingException.MESSAGE_TOO_BIG:
                key = "MessagingException.MESSAGE_TOO_BIG";
                titleStringRes = R.string.error_banner_could_not_send_message_title;
                messageStringRes = R.string.error_banner_attachment_is_too_large_message_description;
                break;
            case MessagingException.ATTACHMENT_REFUSED_BY_SERVER:
                key = "MessagingException.ATTACHMENT_REFUSED_BY_SERVER";
                // Uses the same too-large message as MESSAGE_TOO_BIG but keeps the default title.
                messageStringRes = R.string.error_banner_attachment_is_too_large_message_description;
                break;
            case MessagingException.IOERROR_DUE_TO_AIRPLANE_MODE:
                key = "MessagingException.IOERROR_DUE_TO_AIRPLANE_MODE";
                // This is the only title that comes from a status string rather than an
                // error_banner string.
                titleStringRes = R.string.status_network_error_due_to_airplane_mode;
                messageStringRes = R.string.error_banner_airplane_mode_is_on_description;
                break;
            case MessagingException.SMIME_ENCRYPTION_ERROR:
                key = "MessagingException.SMIME_ENCRYPTION_ERROR";
                // The S/MIME encryption and signing errors keep the default connection error
                // title.
                messageStringRes = R.string.status_encryption_error;
                break;
            case MessagingException.SMIME_SIGNING_ERROR:
                key = "MessagingException.SMIME_SIGNING_ERROR";
                messageStringRes = R.string.status_signing_error;
                break;
            case MessagingException.ATTACHMENT_NOT_FOUND:
                key = "MessagingException.ATTACHMENT_NOT_FOUND";
                messageStringRes = R.string.attachment_not_found;
                break;
            case MessagingException.ATTACHMENT_NOT_FOUND_ON_CLIENT:
                key = "MessagingException.ATTACHMENT_NOT_FOUND_ON_CLIENT";
                titleStringRes = R.string.error_banner_could_not_send_message_title;
                // Same title and message as FAILED_TO_LOAD_ATTACHMENT; the two differ only in
                // the logged key.
                messageStringRes = R.string.error_banner_could_not_load_attachment;
                break;
            case MessagingException.FAILED_TO_LOAD_ATTACHMENT:
                key = "MessagingException.FAILED_TO_LOAD_ATTACHMENT";
                titleStringRes = R.string.error_banner_could_not_send_message_title;
                messageStringRes = R.string.error_banner_could_not_load_attachment;
                break;
            default:
                // The key does not include errorCode, so the log cannot tell which unlisted code
                // fell through to here.
                key = "MessagingException.status_network_error";
                messageStringRes = R.string.status_network_error;
                break;
        }

        // Logged at error level on every lookup, whatever the case.
        Elog.printError(MessagingExceptionStrings.class, key);

        // Builds a new content object on each call from the title and message resource IDs chosen
        // above.
        return new MessagingExceptionStringContent(titleStringRes, messageStringRes);
    }
}
