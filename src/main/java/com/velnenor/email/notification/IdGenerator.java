package com.velnenor.email.notification;

/**
 * Generates unique ID for notifications to be used by the notification manager.
 * <p>
 * As all notifications are managed under one common manager instance the id generation needs to
 * ensure that ids don't clash between different types of notification. For that purpose the
 * possible id range is split in different segments where each segment is dedicated to one type.
 */
class IdGenerator {
    private static final IdGenerator instance = new IdGenerator();

    public static IdGenerator getInstance() {
        return instance;
    }

    /**
     * Each type owns one segment of 0x10000000 ids, starting at type × 0x10000000; for example,
     * getSendFailureId(5) is 0x30000005. An id of 0x10000000 or more runs into the next segment. Type
     * seven's base, 0x70000000, is the last one that still fits a positive int.
     */
    private static final int ID_GROUP_SIZE = 0x10000000;

    boolean isOnlyAlertOnce(int key) {
        // Recognises ids made by getLoginFailedId, whose top four bits hold the type 6.
        return (key & 0xf0000000) == 0x60000000;
    }

    String getAccountTag(long id) {
        return String.valueOf(id);
    }

    int getMessageNotificationId(long id) {
        int groupBase = ID_GROUP_SIZE * 1;
        return (int) (groupBase + id);
    }

    int getAccountSummaryId(long id) {
        int groupBase = ID_GROUP_SIZE * 2;
        return (int) (groupBase + id);
    }

    int getSendFailureId(long id) {
        int groupBase = ID_GROUP_SIZE * 3;
        return (int) (groupBase + id);
    }

    int getForwardDownloadFailedId() {
        return 3;
    }

    int getRecoveryPasswordNotificationId() {
        return 4;
    }

    int getSecurityNotificationId(long id) {
        int groupBase = ID_GROUP_SIZE * 4;
        return (int) (groupBase + id);
    }

    int getPasswordExpiringId(long id) {
        int groupBase = ID_GROUP_SIZE * 5;
        return (int) (groupBase + id);
    }

    int getLoginFailedId(long id) {
        int groupBase = ID_GROUP_SIZE * 6;
        return (int) (groupBase + id);
    }

    int getPasswordExpiredId(long id) {
        int groupBase = ID_GROUP_SIZE * 7;
        return (int) (groupBase + id);
    }

}
