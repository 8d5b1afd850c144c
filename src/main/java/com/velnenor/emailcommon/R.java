package com.velnenor.emailcommon;

public final class R {
    private R(){}

    public static final class string {

        public static final int email_package_name =
                com.velnenor.email.R.string.email_package_name;

        public static final int mailbox_name_server_junk =
                com.velnenor.email.R.string.mailbox_name_server_junk;

        public static final int mailbox_name_server_trash =
                com.velnenor.email.R.string.mailbox_name_server_trash;

        public static final int mailbox_name_server_sent =
                com.velnenor.email.R.string.mailbox_name_server_sent;

        public static final int mailbox_name_server_inbox =
                com.velnenor.email.R.string.mailbox_name_server_inbox;

        public static final int mailbox_name_server_outbox =
                com.velnenor.email.R.string.mailbox_name_server_outbox;

        public static final int mailbox_name_server_drafts =
                com.velnenor.email.R.string.mailbox_name_server_drafts;

        public static final int mailbox_name_server_starred =
                com.velnenor.email.R.string.mailbox_name_server_starred;

        public static final int mailbox_name_server_all_unread =
                com.velnenor.email.R.string.mailbox_name_server_all_unread;

        public static final int mailbox_name_server_all_scheduled =
                com.velnenor.email.R.string.mailbox_name_server_all_scheduled;

        private string(){}
    }
}
