package com.velnenor.email.error;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.email.MessagingExceptionStrings;
import com.velnenor.email.R;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;

/**
 * Messaging error object.
 */
public class MessagingErrorEvent implements Parcelable {

    private final MessagingException exception;

    private final Account account;

    private final MessagingExceptionStringContent stringContent;

    private final long messageId;

    /**
     * Constructor
     *
     * @param exception error exception.
     * @param account account.
     * @param messageId message id for message related errors.
     */
    public MessagingErrorEvent(MessagingException exception, Account account, long messageId) {
        this.exception = exception;
        this.account = account;
        // Resolved once here rather than on every title lookup. The parcel constructor repeats
        // this because the content is never written to the parcel.
        this.stringContent = MessagingExceptionStrings.getErrorContent(this.exception);
        this.messageId = messageId;
    }

    /**
     * Get the email address of the affected account.
     *
     * @return email address.
     */
    private String getAccountEmail() {
        // The account must be non-null. Both the description and toString dereference it.
        return account.emailAddress;
    }

    /**
     * Gets account.
     * @return account.
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Get the error title as string.
     *
     * @param context context.
     * @return error string.
     */
    public String getErrorTitle(Context context) {
        return context.getString(stringContent.getTitleResId());
    }

    public MessagingException getException() {
        return exception;
    }

    /**
     * Get the error description as string.
     *
     * @param context context.
     * @return error string.
     */
    public String getErrorDescription(Context context) {
        return MessagingExceptionStrings.getFormattedErrorString(context, exception,
                getAccountEmail());
    }

    /**
     * Get the background color of the log indicator.
     *
     * @param context Any context.
     * @return the color.
     */
    public int getSeverityColor(Context context) {
        // LOW and any severity not listed below keep the minor banner color.
        MessagingException.ErrorSeverity errorSeverity = exception.getErrorSeverity();
        int color = R.color.error_banner_severity_minor;

        switch (errorSeverity) {
            case MEDIUM:
            case MEDIUM_WITH_ACTION_NEEDED:
                color = EmailThemes.getThemeResourceId(context,
                        EmailThemes.ThemeResource.COLOR_ACCENT);
                break;
            case HIGH_INFORMATIVE:
            case HIGH_WITH_ACTION_NEEDED:
                color = R.color.error_banner_severity_critical;
                break;
            default:
                break;
        }
        return color;
    }

    /** Get severity for this error */
    public MessagingException.ErrorSeverity getSeverity() {
        return exception.getErrorSeverity();
    }

    /**
     * Get resource Id for the severity indicator component of the error bar.
     *
     * @return resource ID.
     */
    public int getSeverityIcon() {
        // MEDIUM and LOW get the empty drawable. MEDIUM_WITH_ACTION_NEEDED shares its icon with
        // HIGH_INFORMATIVE.
        MessagingException.ErrorSeverity errorSeverity = exception.getErrorSeverity();
        int resId = R.drawable.empty;

        switch (errorSeverity) {
            case HIGH_INFORMATIVE:
            case MEDIUM_WITH_ACTION_NEEDED:
                resId = R.drawable.ic_flag_done_white;
                break;
            case HIGH_WITH_ACTION_NEEDED:
                resId = R.drawable.ic_remove_error;
                break;
            default:
                // Empty icon
                break;
        }
        return resId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Indicates whether the severity of this error is recoverable.
     */
    public boolean isRecoverable() {
        return exception.getErrorSeverity().isRecoverable();
    }

    /**
     * Checks whether the error has medium severity.
     *
     * @return `true` or `false`.
     */
    public boolean isMediumSeverity() {
        // A switch without a default, so LOW and both HIGH severities fall through to false.
        MessagingException.ErrorSeverity errorSeverity = exception.getErrorSeverity();

        switch (errorSeverity) {
            case MEDIUM:
            case MEDIUM_WITH_ACTION_NEEDED:
                return true;
        }
        return false;
    }

    /**
     * Checks whether the error has low severity.
     *
     * @return `true` or `false`.
     */
    public boolean isLowSeverity() {
        return exception.getErrorSeverity() == MessagingException.ErrorSeverity.LOW;
    }

    /**
     * Checks whether the severity is critical.
     *
     * @return `true` or `false`.
     */
    public boolean isCritical() {
        // MEDIUM_WITH_ACTION_NEEDED counts as critical here and also as medium in
        // isMediumSeverity, so both checks are true for it.
        MessagingException.ErrorSeverity errorSeverity = exception.getErrorSeverity();

        switch (errorSeverity) {
            case HIGH_WITH_ACTION_NEEDED:
            case HIGH_INFORMATIVE:
            case MEDIUM_WITH_ACTION_NEEDED:
                return true;
        }
        return false;
    }

    /**
     * Checks whether the error doesn't have low severity.
     *
     * @return `true` or `false`.
     */
    public boolean isNotLowSeverity() {
        return exception.getErrorSeverity() != MessagingException.ErrorSeverity.LOW;
    }

    /**
     * Gets message id.
     * @return message id.
     */
    public long getMessageId() {
        return messageId;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: exception, account, then
     * message id.
     */
    private MessagingErrorEvent(Parcel in) {
        exception = (MessagingException) in.readValue(MessagingException.class.getClassLoader());
        account = (Account) in.readValue(Account.class.getClassLoader());
        messageId = in.readLong();
        stringContent = MessagingExceptionStrings.getErrorContent(exception);
    }

    @Override
    public String toString() {
        // Dereferences the account, so this throws for an event built with a null account.
        return "ExceptionType=" + exception.getExceptionType()
                + ", Severity=" + exception.getErrorSeverity()
                + ", Account=" + account.toString()
                + ", messageId=" + messageId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the parcel constructor. writeValue lets
        // a null exception or account round-trip.
        dest.writeValue(exception);
        dest.writeValue(account);
        dest.writeLong(messageId);
    }

    public static final Parcelable.Creator<MessagingErrorEvent> CREATOR
            = new Parcelable.Creator<MessagingErrorEvent>() {
        @Override
        public MessagingErrorEvent createFromParcel(Parcel in) {
            return new MessagingErrorEvent(in);
        }

        @Override
        public MessagingErrorEvent[] newArray(int size) {
            return new MessagingErrorEvent[size];
        }
    };
}
