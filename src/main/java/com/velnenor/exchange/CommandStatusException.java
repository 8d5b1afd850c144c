package com.velnenor.exchange;

/**
 * Thrown when a command response carries a global status code (MS-ASCMD, 101 and above) that
 * ends the command.
 */
public class CommandStatusException extends EasException {

    private static final long serialVersionUID = 1L;

    /** The status code that the server returned. */
    public final int mStatus;

    public CommandStatusException(int status) {
        mStatus = status;
    }

    @Override
    public String getMessage() {
        return "Command status " + mStatus;
    }

    /**
     * Global status codes and the groups the engine acts on.
     */
    public static class CommandStatus {
        public static final int USER_DISABLED_FOR_SYNC = 126;
        public static final int USERS_DISABLED_FOR_SYNC = 127;
        public static final int USER_ON_LEGACY_SERVER_CANT_SYNC = 128;
        public static final int DEVICE_QUARANTINED = 129;
        public static final int ACCESS_DENIED = 130;
        public static final int USER_ACCOUNT_DISABLED = 131;
        public static final int SYNC_STATE_NOT_FOUND = 132;
        public static final int SYNC_STATE_LOCKED = 133;
        public static final int SYNC_STATE_CORRUPT = 134;
        public static final int SYNC_STATE_EXISTS = 135;
        public static final int SYNC_STATE_INVALID = 136;
        public static final int NOT_PROVISIONABLE_PARTIAL = 139;
        public static final int REMOTE_WIPE_REQUESTED = 140;
        public static final int NOT_PROVISIONABLE_LEGACY_DEVICE = 141;
        public static final int DEVICE_NOT_PROVISIONED = 142;
        public static final int POLICY_REFRESH = 143;
        public static final int POLICY_KEY_INVALID = 144;

        /** The server asks for (new) provisioning before it serves the command again. */
        public static boolean isNeedsProvisioning(int status) {
            return status == DEVICE_NOT_PROVISIONED || status == POLICY_REFRESH
                    || status == POLICY_KEY_INVALID;
        }

        /** The server denies this user or device access. */
        public static boolean isDeniedAccess(int status) {
            return status >= USER_DISABLED_FOR_SYNC && status <= USER_ACCOUNT_DISABLED;
        }

        /** The server lost the sync state: the local data must be dropped and synced anew. */
        public static boolean requiresWipe(int status) {
            return status == SYNC_STATE_NOT_FOUND || status == SYNC_STATE_CORRUPT
                    || status == SYNC_STATE_EXISTS || status == SYNC_STATE_INVALID;
        }

        /** The server could not be provisioned with the policies this device supports. */
        public static boolean isNotProvisionable(int status) {
            return status == NOT_PROVISIONABLE_PARTIAL
                    || status == NOT_PROVISIONABLE_LEGACY_DEVICE;
        }
    }
}
