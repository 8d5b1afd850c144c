/*
 * Builds and decodes integer job ids that carry a job type in the upper byte and an optional
 * numeric id in the lower 24 bits. The create methods pack through packJobId, which checks that
 * the packing round-trips and throws otherwise. getIdPart and getTypePart split an id back apart,
 * and idToString uses them to produce a readable label for logs.
 */
package com.velnenor.emailcommon.service.jobs;

import com.velnenor.mail.log.Elog;

import java.util.Locale;

public class JobServiceIds {

    // Job id types, stored in the upper byte of a job id. The lower 24 bits can hold an id part.
    private static final int SEND_PENDING_MAILS_ID = 0x0D000000;
    private static final int SEND_PENDING_MESSAGE = 0x0E000000;
    private static final int INCIDENT_SERVICE_ID = 0x0F000000;
    private static final int LINKDIN_COMMUNICATION_SERVICE_ID = 0x10000000;
    private static final int ATTACHMENT_SERVICE_ID = 0x0C000000;
    private static final int RESTART_IDLE = 0x0B000000;
    private static final int EMAIL_IMAP_PUSH_IDLE = 0x05000000;
    private static final int MAIL_SERVICE_ID = 0x0A000000;
    private static final int EMAIL_KEEP_ALIVE = 0x06000000;
    private static final int EMAIL_PROVISIONING = 0x08000000;
    private static final int CREATE_ACCOUNT_SERVICE_ID = 0x04000000;
    private static final int EAS_HEARTBEAT = 0x01000000;
    private static final int EAS_RESTART_PINGS = 0x02000000;
    private static final int EAS_DELAYED_PING_BASE = 0x03000000;

    /**
     * ID_PART_MASK keeps the low 24 bits. TYPE_PART_MASK is its complement, 0xFF000000, so the two
     * parts of any int never overlap.
     */
    private static final int ID_PART_MASK = 0xFFFFFF;
    private static final int TYPE_PART_MASK = ~ID_PART_MASK;

    /**
     * Gets the id part out of a packed jobId.
     */
    public static int getIdPart(int jobIdWithType) {
        return (jobIdWithType & ID_PART_MASK);
    }

    /**
     * Packs by OR rather than addition, so an id wider than 24 bits would spill into the type
     * byte; verifyIdPacking catches that. For example, SEND_PENDING_MAILS_ID with account 5 gives
     * 0x0D000005.
     */
    private static int packJobId(int idType, long id) {
        int packedId = idType | ((int) id);
        verifyIdPacking(packedId, id);
        return packedId;
    }

    /**
     * Creates the id for sending pending e-mails.
     */
    public static int createSendPendingMailsId(long accountId) {
        return packJobId(SEND_PENDING_MAILS_ID, accountId);
    }

    /**
     * Creates the id for sending pending messages.
     */
    public static int createSendPendingMessageId(long innerId) {
        return packJobId(SEND_PENDING_MESSAGE, innerId);
    }

    /**
     * Labels a job id for logging by switching on its type byte. Types whose ids carry a number
     * append the id part, so 0x0D000005 gives "SEND_PENDING_MAILS: 5".
     */
    public static String idToString(int jobId) {
        int idPart = getIdPart(jobId);
        int typePart = getTypePart(jobId);
        switch (typePart) {
            case EAS_HEARTBEAT:
                return "EAS_HEARTBEAT";
            case EAS_RESTART_PINGS:
                return "EAS_RESTART_PINGS";
            case EMAIL_IMAP_PUSH_IDLE:
                return "EMAIL_IMAP_PUSH_IDLE: " + idPart;
            case EAS_DELAYED_PING_BASE:
                return "EAS_DELAYED_PING_BASE: " + idPart;
            case LINKDIN_COMMUNICATION_SERVICE_ID:
                return "LINKDIN_COMMUNICATION_SERVICE_ID";
            case INCIDENT_SERVICE_ID:
                return "INCIDENT_SERVICE_ID";
            case SEND_PENDING_MESSAGE:
                return "SEND_PENDING_MESSAGE: " + idPart;
            case SEND_PENDING_MAILS_ID:
                return "SEND_PENDING_MAILS: " + idPart;
            case ATTACHMENT_SERVICE_ID:
                return "ATTACHMENT_SERVICE_ID";
            case RESTART_IDLE:
                return "RESTART_IDLE";
            case MAIL_SERVICE_ID:
                return "MAIL_SERVICE_ID";
            case CREATE_ACCOUNT_SERVICE_ID:
                return "CREATE_ACCOUNT_SERVICE_ID";
            case EMAIL_KEEP_ALIVE:
                return "EMAIL_KEEP_ALIVE";
            case EMAIL_PROVISIONING:
                return "EMAIL_PROVISIONING";
            // An unrecognised type byte is logged as an error but still yields a placeholder, so
            // callers that only log never fail here.
            default:
                Elog.printErrorFormatted(JobServiceIds.class, "idToString for job %d not implemented", jobId);
                return "(unknown job)";
        }
    }

    /**
     * Gets the type part out of a packed jobId.
     */
    public static int getTypePart(int jobIdWithType) {
        return (jobIdWithType & TYPE_PART_MASK);
    }

    /**
     * Unpacks the low 24 bits and compares them with the original long. An id of 16777216
     * (0x1000000) ORed into 0x0D000000 leaves an id part of 0, and a negative id such as -1
     * unpacks to 16777215, so both throw.
     */
    private static void verifyIdPacking(int packedId, long inputId) {
        long id = getIdPart(packedId);
        if (inputId != id) {
            throw new IllegalStateException("There was not enough space for id part in jobId. " +
                    String.format(Locale.US, "Real id was: %d, after unpacking jobid we got: %d", inputId, id));
        }
    }

    /**
     * This creates the JobInfo id for delayed ping.
     * @param pingIdBase The ping id to pack into the job id.
     * @return The job id for delayed ping
     */
    public static int createDelayedPingId(long pingIdBase) {
        return packJobId(EAS_DELAYED_PING_BASE, pingIdBase);
    }
}
