/*
 * Holds the state of the account setup flow in one process-wide instance. Every static getter and
 * setter reaches it through getInstance, which creates and resets it on first use. Screens start a
 * flow with init, resetWithType or setAccountAndType, fill in fields as steps pass, and use
 * saveToBundle and restoreFromBundle to keep the state across activity recreation. Only some
 * fields travel in the parcel: the setOptions values, the loaded flag, the password and the
 * preconfiguration, autodiscovery, prompt and OAuth fields live only in memory. Many static
 * methods are second names that forward to another accessor or share its field.
 */
package com.velnenor.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.mail.log.Elog;

/**
 * Singleton holding the state data of the email account setup flow, so that it can be
 * saved to and restored from a bundle.
 */
public class SetupData implements Parcelable {
    public static final Parcelable.Creator<SetupData> CREATOR = new Parcelable.Creator() {

        public SetupData createFromParcel(Parcel source) {
            return new SetupData(source);
        }


        public SetupData[] newArray(int size) {
            return new SetupData[size];
        }
    };

    private static final String[] setupTypeNames = {
        "normal",
        "eas",
        "pop/imap",
        "edit",
        "force",
        "rtc",
        "rtl",
        "branded",
        "predef",
        "rtmc",
        "managed"
    };

    /**
     * restoreFromBundle swaps in the unparcelled object. A SetupData reference taken before that
     * is then no longer the one the static accessors use.
     */
    private static SetupData instance = null;

    private String mHostName;

    // Mutable member state
    private int setupType = 0;
    private int flowStep = 0;
    private Account account;
    private String userName;
    private boolean canProceed = true;
    private Policy policy;
    private AccountAuthenticatorResponse authResponse = null;
    private Class<? extends AccountSetupActivity> activityClass;
    private boolean accountSaved;

    // Mutable options
    private boolean notifyOnSync;
    private boolean autoSync;
    private boolean allowDelete;
    private boolean requireLogin;
    private boolean showAdvanced;

    private String extraTag;

    private Bundle extras;

    private boolean loaded;

    private SetupData() {
    }

    /**
     * Gets the singleton for this data object.
     */
    public static synchronized SetupData getInstance() {
        // Only this method and restoreFromBundle assign the singleton, and both are synchronized
        // on the class. The fields themselves are read and written without synchronization.
        if (instance == null) {
            instance = new SetupData();
            instance.reset();
        }
        return instance;
    }

    /**
     * Sets the type of the setup.
     */
    public static void setSetupType(int flow) {
        getInstance().setupType = flow;
    }

    /**
     * Initializes the data with an account and a type.
     */
    public static void setAccountAndType(int flow, Account account) {
        // Reset runs first so nothing from an earlier flow survives. The given account then
        // replaces the fresh one that reset created.
        SetupData setupData = getInstance();
        setupData.reset();
        setupData.setupType = flow;
        setupData.account = account;
    }

    public static void setAuthResponse(AccountAuthenticatorResponse authenticatorResponse) {
        getInstance().authResponse = authenticatorResponse;
    }

    /**
     * Sets the extras this data was constructed with.
     */
    public static void setExtras(Bundle extras) {
        getInstance().extras = extras;
    }

    /**
     * Sets the account associated with this data.
     */
    public static void setAccount(Account account) {
        getInstance().account = account;
    }

    /**
     * Sets the security policy associated with this data.
     */
    public static void setPolicy(Policy policy) {
        // Also copies the policy into the account, so the account must not be null. reset supplies
        // a fresh Account, but after setAccount(null) or a parcel without an account this throws.
        SetupData data = getInstance();
        data.policy = policy;
        data.account.policy = policy;
    }

    public static void setActivityClass(Class<? extends AccountSetupActivity> activityClass) {
        Elog.info(SetupData.class, "Activity set: " + (activityClass == null ?
                "null" : activityClass.getSimpleName()));
        getInstance().activityClass = activityClass;
    }

    /**
     * Sets the user name.
     */
    public static void setUserName(String userName) {
        getInstance().userName = userName;
    }

    /**
     * Flag indicating that the data being edited is "ready to proceed".
     */
    public static void setCanProceed(boolean canProceed) {
        getInstance().canProceed = canProceed;
    }

    public static int getSetupType() {
        return getInstance().setupType;
    }

    /**
     *  Sets the next flow step.
     */
    public static void setFlowStep(int step) {
        getInstance().flowStep = step;
    }

    public static void saveToBundle(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("com.velnenor.email.setupdata", getInstance());
    }

    public static void setExtraTag(String extraTag) {
        getInstance().extraTag = extraTag;
    }

    public static void setAccountSaved(boolean accountSaved) {
        getInstance().accountSaved = accountSaved;
    }


    public static synchronized SetupData restoreFromBundle(Bundle savedInstanceState) {
        // When the bundle holds no saved state, the current instance (or a freshly reset one) is
        // kept. A first start and a restore therefore look the same to callers.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("com.velnenor.email.setupdata")) {
            // The parcelled object never goes through reset, so fields outside the parcel take
            // Java defaults. For example, isNotifyOnSync is true after reset but false after a
            // restore.
            instance = savedInstanceState.getParcelable("com.velnenor.email.setupdata");
            return instance;
        } else {
            return getInstance();
        }
    }

    /**
     * Gets the account associated with this data object.
     */
    public static Account getAccount() {
        return getInstance().account;
    }

    /**
     * Resets to empty/unfilled state and sets the setup type.
     */
    public static void resetWithType(int setupType) {
        SetupData data = getInstance();
        data.reset();
        data.setupType = setupType;
    }

    /**
     * Sets the host name.
     */
    public static void setHostName(String hostName) {
        getInstance().mHostName = hostName;
    }

    /**
     * Returns the user name.
     */
    public static String getUserName() {
        return getInstance().userName;
    }

    public static String getExtraTag() {
        return getInstance().extraTag;
    }

    public static Bundle getExtras() {
        return getInstance().extras;
    }

    /**
     * Returns the host name.
     */
    public static String getHostName() {
        return getInstance().mHostName;
    }

    /**
     * Returns true if the data is ready to proceed.
     */
    public static boolean canProceed() {
        return getInstance().canProceed;
    }

    /**
     * Returns the security policy associated with this account, if any.
     */
    public static Policy getPolicy() {
        return getInstance().policy;
    }

    /**
     * Returns the AccountAuthenticatorResponse.
     */
    public static AccountAuthenticatorResponse getAuthResponse() {
        return getInstance().authResponse;
    }

    public static boolean isAccountSaved() {
        return getInstance().accountSaved;
    }

    public static Class<? extends AccountSetupActivity> getActivityClass() {
        return getInstance().activityClass;
    }

    /**
     * Set default values for various options.
     */
    public void setOptions(int flags, int mode, boolean notify, boolean sync,
            boolean delete, boolean login, boolean advanced) {
        // Flags + mode are stored in the account
        account.setOptionFlags(flags);
        // Flags and mode need a non-null account. The fields assigned next are in memory only and
        // do not survive saveToBundle.
        account.setOptionMode(mode);

        // All others are stored here
        notifyOnSync = notify;
        autoSync = sync;
        allowDelete = delete;
        requireLogin = login;
        showAdvanced = advanced;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Restores the defaults of a new flow: a fresh empty Account, canProceed and every option
     * true, and the rest null, false or zero. setupType is left alone, which is why callers assign
     * it afterwards.
     */
    void reset() {
        Elog.info(SetupData.class, "commonInit!!");
        policy = null;
        canProceed = true;
        flowStep = 0;
        account = new Account();
        userName = null;
        mHostName = null;
        authResponse = null;
        notifyOnSync = true;
        autoSync = true;
        allowDelete = true;
        requireLogin = true;
        showAdvanced = true;
        accountSaved = false;
        extraTag = null;
        extras = null;
        activityClass = null;
        loaded = false;
        password = null;
        preconfiguredEmail = null;
        preconfiguredAccount = false;
        autoDiscover = false;
        promptPassword = false;
        oAuthCredentials = null;
    }

    /**
     * Must read in exactly the order writeToParcel writes. Booleans travel as 1 or 0 ints.
     */
    public SetupData(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        setupType = in.readInt();
        account = in.readParcelable(loader);
        userName = in.readString();
        mHostName = in.readString();
        flowStep = in.readInt();
        canProceed = in.readInt() == 1;
        policy = in.readParcelable(loader);
        authResponse = in.readParcelable(loader);
        accountSaved = in.readInt() == 1;
        extraTag = in.readString();
        extras = in.readBundle();
        activityClass = (Class<? extends AccountSetupActivity>) in.readSerializable();
    }

    // Accessors
    public int getAccountFlags() {
        return account.getOptionFlags();
    }
    public int getAccountMode() {
        return account.getOptionMode();
    }
    public boolean isNotifyOnSync() {
        return notifyOnSync;
    }
    public boolean isAutoSync() {
        return autoSync;
    }
    public boolean isAllowDelete() {
        return allowDelete;
    }
    public boolean isRequireLogin() {
        return requireLogin;
    }
    public boolean isShowAdvanced() {
        return showAdvanced;
    }
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The field order here is the format read back by the Parcel constructor, so a new field must
     * go into both at the same position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(setupType);
        dest.writeParcelable(account, 0);
        dest.writeString(userName);
        dest.writeString(mHostName);
        dest.writeInt(flowStep);
        dest.writeInt(canProceed ? 1 : 0);
        dest.writeParcelable(policy, 0);
        dest.writeParcelable(authResponse, 0);
        dest.writeInt(accountSaved ? 1 : 0);
        dest.writeString(extraTag);
        dest.writeBundle(extras);
        dest.writeSerializable(activityClass);
    }

    // The setup screens use these names for the values above; the new ones are kept only while
    // the process lives.
    private String password;
    private String preconfiguredEmail;
    private boolean preconfiguredAccount;
    private boolean autoDiscover;
    private boolean promptPassword;
    private Bundle oAuthCredentials;

    public static void init(int setupType) {
        resetWithType(setupType);
    }

    public static void init(int setupType, Account account) {
        setAccountAndType(setupType, account);
    }

    public static void setFlowMode(int flowMode) {
        setSetupType(flowMode);
    }

    public static int getFlowMode() {
        return getSetupType();
    }

    public static int getSetupMode() {
        return getSetupType();
    }

    public static SetupData getState() {
        return getInstance();
    }

    /** True while the setup account has no row yet. */
    public boolean isNewAccount() {
        // A null account also counts as new.
        return account == null || !account.isSaved();
    }

    public static void restoreState(Bundle savedInstanceState) {
        restoreFromBundle(savedInstanceState);
    }

    public static void saveState(Bundle outState) {
        saveToBundle(outState);
    }

    public static Class<? extends android.app.Activity> getCurrentActivity() {
        return getActivityClass();
    }

    @SuppressWarnings("unchecked")
    public static void setCurrentActivity(Class<? extends android.app.Activity> activityClass) {
        // Generic types are erased at runtime, so this unchecked cast never fails. Any Activity
        // class is stored and later returned by getActivityClass.
        setActivityClass((Class<? extends AccountSetupActivity>) activityClass);
    }

    public static void setAccountAuthenticatorResponse(AccountAuthenticatorResponse response) {
        setAuthResponse(response);
    }

    public static AccountAuthenticatorResponse getAccountAuthenticatorResponse() {
        return getAuthResponse();
    }

    public static void setUsername(String userName) {
        setUserName(userName);
    }

    public static String getUsername() {
        return getUserName();
    }

    public static void setEmail(String email) {
        // Email and user name share one field, so setEmail and setUsername overwrite each other.
        setUserName(email);
    }

    public static String getEmail() {
        return getUserName();
    }

    public static void setPassword(String password) {
        getInstance().password = password;
    }

    public static String getPassword() {
        return getInstance().password;
    }

    // startPreconfigured hands the preconfigured account's password on under this name; the
    // provider lookup and the password step read it.
    public static void setProtocol(String protocol) {
        // This and setPassword write the same field, so whichever runs last wins.
        setPassword(protocol);
    }

    public static String getProtocol() {
        return getPassword();
    }

    public static void setPreconfiguredEmail(String email) {
        getInstance().preconfiguredEmail = email;
    }

    public static String getPreconfiguredEmail() {
        return getInstance().preconfiguredEmail;
    }

    public static void setPreconfiguredAccount(boolean preconfigured) {
        getInstance().preconfiguredAccount = preconfigured;
    }

    public static boolean isPreconfiguredAccount() {
        return getInstance().preconfiguredAccount;
    }

    /** Set up from the address alone: for Exchange, the server is discovered from it. */
    public static void setAutoSetup(boolean autoSetup) {
        // Writes the same field as setAutoDiscover; both feed shouldAutoDiscover.
        getInstance().autoDiscover = autoSetup;
    }

    public static void setAutoDiscover(boolean autoDiscover) {
        getInstance().autoDiscover = autoDiscover;
    }

    public static boolean shouldAutoDiscover() {
        return getInstance().autoDiscover;
    }

    public static void setPromptPassword(boolean promptPassword) {
        getInstance().promptPassword = promptPassword;
    }

    /** A password handed on to the password step may not be changed, unless setup prompts for it. */
    public static boolean isPasswordLocked() {
        // For example, a password handed on with promptPassword false gives true. After reset both
        // are cleared, so this gives false until a password is set.
        return !getInstance().promptPassword && getInstance().password != null;
    }

    public static void setOAuthCredentials(Bundle credentials) {
        getInstance().oAuthCredentials = credentials;
    }

    public static Bundle getOAuthCredentials() {
        return getInstance().oAuthCredentials;
    }

    // setOptions is called with (check frequency, sync window, sync email, sync calendar,
    // sync contacts, sync tasks, background attachments).
    public int getSyncWindow() {
        // Reads the mode from the account rather than from a field here, so it follows any later
        // change to the account's option mode.
        return getAccountMode();
    }

    public boolean isSyncEmail() {
        // Returns the third setOptions argument, kept in notifyOnSync.
        return notifyOnSync;
    }

    public boolean isSyncCalendar() {
        // Returns the fourth setOptions argument, kept in autoSync.
        return autoSync;
    }

    public boolean isSyncContacts() {
        // Returns the fifth setOptions argument, kept in allowDelete.
        return allowDelete;
    }

    public boolean isSyncTasks() {
        // Returns the sixth setOptions argument, kept in requireLogin. The seventh lands in
        // showAdvanced and is read by isShowAdvanced.
        return requireLogin;
    }
}
