/*
 * A stand-in for an Exchange server: a small Exchange ActiveSync server on the JDK's HTTP server,
 * bound to 127.0.0.1, for the app's Exchange engine in tests (start(), port(), stop()) and by hand
 * (main). It keeps one user's mailbox in memory: folders, mails, calendar items, contacts, tasks,
 * the policy key, out-of-office state and a small directory (GAL), and answers OPTIONS, Provision,
 * FolderSync, FolderCreate, Sync, ItemOperations, SendMail, SmartReply, MoveItems, MeetingResponse,
 * Settings, Ping, Search, ResolveRecipients and autodiscover from the request and that store. WBXML
 * is read and written with the app's own com.velnenor.exchange.adapter Parser and Serializer; tags
 * are numbers as in adapter.Wbxml (code page << 6 | token).
 */
package easserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.adapter.Wbxml;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nothing is written to disk, so stop() or the end of the process loses every folder, item, sync
 * state and policy key, and only the one login given to the constructor has a mailbox; an Exchange
 * server keeps its mailboxes across restarts and serves many users.
 */
public class EasServer {
    // AirSync (page 0)
    static final int SYNC = 5, RESPONSES = 6, ADD = 7, CHANGE = 8, DELETE = 9, FETCH = 10,
            SYNC_KEY = 11, CLIENT_ID = 12, SERVER_ID = 13, STATUS = 14, COLLECTION = 15,
            CLASS = 16, COLLECTION_ID = 18, GET_CHANGES = 19, MORE_AVAILABLE = 20,
            WINDOW_SIZE = 21, COMMANDS = 22, OPTIONS = 23, COLLECTIONS = 28, APP_DATA = 29,
            DELETES_AS_MOVES = 30, MIME_SUPPORT = 34;
    // Email (page 2)
    static final int DATE_RECEIVED = 143, DISPLAY_TO = 145, IMPORTANCE = 146,
            MESSAGE_CLASS = 147, SUBJECT = 148, READ = 149, TO = 150, CC = 151, FROM = 152,
            REPLY_TO = 153, ALL_DAY = 154, DTSTAMP = 157, END_TIME = 158, LOCATION = 161,
            MEETING_REQUEST = 162, ORGANIZER = 163, RESPONSE_REQUESTED = 166, START_TIME = 177,
            GLOBAL_OBJ_ID = 180, INTERNET_CPID = 185;
    // Email2 (page 22)
    static final int CONVERSATION_ID = 1417;
    // Calendar (page 4)
    static final int CAL_ALL_DAY = 262, CAL_BUSY = 269, CAL_DTSTAMP = 273, CAL_END = 274,
            CAL_LOCATION = 279, CAL_MEETING_STATUS = 280, CAL_ORGANIZER = 281, CAL_SUBJECT = 294,
            CAL_START = 295, CAL_UID = 296, CAL_RESPONSE_TYPE = 310;
    // Move (page 5)
    static final int X_MOVE_ITEMS = 325, X_MOVE = 326, X_SRC_MSG_ID = 327, X_SRC_FLD_ID = 328,
            X_DST_FLD_ID = 329, X_RESPONSE = 330, X_STATUS = 331, X_DST_MSG_ID = 332;
    // FolderHierarchy (page 7)
    static final int F_NAME = 455, F_SERVER_ID = 456, F_PARENT = 457, F_TYPE = 458,
            F_STATUS = 460, F_CHANGES = 462, F_ADD = 463, F_DELETE = 464, F_UPDATE = 465,
            F_SYNC_KEY = 466, F_CREATE = 467, F_SYNC = 470, F_COUNT = 471;
    // MeetingResponse (page 8)
    static final int M_CALENDAR_ID = 517, M_COLLECTION_ID = 518, M_RESPONSE = 519,
            M_REQUEST_ID = 520, M_REQUEST = 521, M_RESULT = 522, M_STATUS = 523,
            M_USER_RESPONSE = 524;
    // ResolveRecipients (page 10)
    static final int R_RESOLVE = 645, R_RESPONSE = 646, R_STATUS = 647, R_TYPE = 648,
            R_RECIPIENT = 649, R_DISPLAY_NAME = 650, R_EMAIL = 651, R_TO = 656, R_COUNT = 658;
    // Ping (page 13)
    static final int P_PING = 837, P_STATUS = 839, P_HEARTBEAT = 840, P_FOLDERS = 841,
            P_FOLDER = 842, P_ID = 843;
    // Provision (page 14)
    static final int V_PROVISION = 901, V_POLICIES = 902, V_POLICY = 903, V_TYPE = 904,
            V_KEY = 905, V_DATA = 906, V_STATUS = 907, V_REMOTE_WIPE = 908, V_DOC = 909;
    // Search (page 15)
    static final int S_SEARCH = 965, S_STORE = 967, S_NAME = 968, S_QUERY = 969, S_OPTIONS = 970,
            S_RANGE = 971, S_STATUS = 972, S_RESPONSE = 973, S_RESULT = 974,
            S_PROPERTIES = 975, S_TOTAL = 976, S_FREE_TEXT = 981, S_LONG_ID = 984;
    // GAL (page 16): DisplayName 1029 ... EmailAddress 1039
    static final int G_DISPLAY_NAME = 1029, G_ALIAS = 1034, G_FIRST = 1035, G_LAST = 1036,
            G_EMAIL = 1039;
    // AirSyncBase (page 17)
    static final int B_PREFERENCE = 1093, B_TYPE = 1094, B_TRUNCATION = 1095, BODY = 1098,
            B_DATA = 1099, B_SIZE = 1100, B_TRUNCATED = 1101, ATTACHMENTS = 1102,
            ATTACHMENT = 1103, A_NAME = 1104, A_REFERENCE = 1105, A_METHOD = 1106,
            A_CONTENT_ID = 1107, A_CONTENT_TYPE = 1111;
    // Settings (page 18)
    static final int T_SETTINGS = 1157, T_STATUS = 1158, T_GET = 1159, T_SET = 1160,
            T_OOF = 1161, T_OOF_STATE = 1162, T_START = 1163, T_END = 1164, T_MESSAGE = 1165,
            T_INTERNAL = 1166, T_ENABLED = 1169, T_REPLY = 1170, T_BODY_TYPE = 1171,
            T_DEVICE_PASSWORD = 1172, T_PASSWORD = 1173, T_DEVICE_INFO = 1174;
    // ItemOperations (page 20)
    static final int I_OPERATIONS = 1285, I_FETCH = 1286, I_STORE = 1287, I_OPTIONS = 1288,
            I_PROPERTIES = 1291, I_DATA = 1292, I_STATUS = 1293, I_RESPONSE = 1294;
    // ComposeMail (page 21)
    static final int C_SEND_MAIL = 1349, C_SAVE_IN_SENT = 1352, C_SOURCE = 1355,
            C_FOLDER_ID = 1356, C_ITEM_ID = 1357, C_MIME = 1360, C_STATUS = 1362;

    /** EAS folder types. */
    public static final int INBOX = 2, DRAFTS = 3, DELETED = 4, SENT = 5, OUTBOX = 6, TASKS = 7,
            CALENDAR = 8, CONTACTS = 9, USER_MAIL = 12;

    private static final String VERSIONS = "2.5,12.0,12.1,14.0,14.1";
    private static final String COMMANDS_LIST = "Sync,SendMail,SmartReply,FolderSync,FolderCreate,"
            + "MoveItems,MeetingResponse,Search,Settings,Ping,ItemOperations,Provision,"
            + "ResolveRecipients";

    /** A WBXML element: a tag with text (or opaque bytes), or with child elements. */
    public static final class Node {
        public final int tag;
        public String text;
        byte[] bytes;
        public final List<Node> kids = new ArrayList<>();

        Node(int tag) {
            this.tag = tag;
        }

        Node(int tag, String text) {
            this.tag = tag;
            this.text = text;
        }

        public Node child(int childTag) {
            for (Node kid : kids) {
                if (kid.tag == childTag) {
                    return kid;
                }
            }
            return null;
        }

        /** The text of the first child with the tag, or null. */
        public String text(int childTag) {
            Node kid = child(childTag);
            return kid != null ? (kid.text != null ? kid.text : "") : null;
        }

        List<Node> all(int childTag) {
            List<Node> result = new ArrayList<>();
            for (Node kid : kids) {
                if (kid.tag == childTag) {
                    result.add(kid);
                }
            }
            return result;
        }

        Node add(int childTag, String value) {
            if (value != null) {
                kids.add(new Node(childTag, value));
            }
            return this;
        }

        /** Sets the child with the tag to the node, replacing one that is there. */
        void put(Node node) {
            for (int i = 0; i < kids.size(); i++) {
                if (kids.get(i).tag == node.tag) {
                    kids.set(i, node);
                    return;
                }
            }
            kids.add(node);
        }

        void write(Serializer s) {
            if (bytes != null) {
                s.start(tag).opaque(bytes).end();
            } else if (text != null) {
                s.data(tag, text);
            } else if (kids.isEmpty()) {
                s.tag(tag);
            } else {
                s.start(tag);
                for (Node kid : kids) {
                    kid.write(s);
                }
                s.end();
            }
        }
    }

    /** The input stream under the parser: keeps the last byte read and can look one ahead. */
    private static final class PeekStream extends FilterInputStream {
        int mLast = -1;
        int mNext = -2;

        PeekStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = mNext != -2 ? mNext : super.read();
            mNext = -2;
            mLast = b;
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            } else if (mNext == -2) {
                return super.read(buf, off, len);
            } else if (mNext < 0) {
                return -1;
            }
            buf[off] = (byte) mNext;
            mNext = -2;
            return 1;
        }

        int peek() throws IOException {
            if (mNext == -2) {
                mNext = super.read();
            }
            return mNext;
        }
    }

    /**
     * Reads a WBXML document into a tree with the app's parser: after a start tag that has
     * content, the next token tells a value (a string or opaque data) from child elements.
     */
    static final class TreeParser extends Parser {
        private final PeekStream mIn;
        Node mRoot;

        TreeParser(byte[] data) throws IOException {
            this(new PeekStream(new ByteArrayInputStream(data)));
        }

        private TreeParser(PeekStream in) throws IOException {
            super(in);
            mIn = in;
        }

        @Override
        public boolean parse() throws IOException {
            int rootTag = nextTag(START_DOCUMENT);
            if (rootTag == DONE) {
                return false;
            }
            mRoot = new Node(rootTag);
            if ((mIn.mLast & Wbxml.WITH_CONTENT) != 0) {
                readContent(mRoot);
            }
            return true;
        }

        private void readContent(Node node) throws IOException {
            int next = mIn.peek();
            if (next == Wbxml.OPAQUE) {
                node.bytes = getValueBytes();
                node.text = new String(node.bytes, StandardCharsets.UTF_8);
                return;
            } else if (next == Wbxml.STR_I || next == Wbxml.STR_T || next == Wbxml.ENTITY
                    || next == Wbxml.END) {
                node.text = getValue();
                return;
            }
            int t;
            while ((t = nextTag(node.tag)) != END) {
                Node kid = new Node(t);
                node.kids.add(kid);
                if ((mIn.mLast & Wbxml.WITH_CONTENT) != 0) {
                    readContent(kid);
                }
            }
        }
    }

    /** One mail, calendar item, contact or task. */
    public static final class Item {
        public final String id;
        /** ApplicationData without body and attachments. */
        public final Node data = new Node(APP_DATA);
        public String text;
        public String html;
        public byte[] mime;
        final List<MimeMail.Part> attachments = new ArrayList<>();
        int mod;

        Item(String id) {
            this.id = id;
        }

        public String field(int tag) {
            return data.text(tag);
        }
    }

    /** A folder of the mailbox. */
    public static final class Folder {
        public final String id;
        public String parentId;
        public String name;
        public final int type;
        public final Map<String, Item> items = new LinkedHashMap<>();
        int mNextItem = 1;

        Folder(String id, String parentId, String name, int type) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.type = type;
        }

        boolean isMail() {
            return type <= OUTBOX || type == USER_MAIL;
        }

        String className() {
            return type == CALENDAR ? "Calendar" : type == CONTACTS ? "Contacts"
                    : type == TASKS ? "Tasks" : "Email";
        }
    }

    /** What one device was last told of a collection (sync key, items and their versions). */
    private static final class ClientState {
        int key = 1;
        final Map<String, Integer> known = new HashMap<>();
    }

    private final String mUser;
    private final String mPassword;
    private final String mEmail;
    private final int mWantedPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, Folder> mFolders = new LinkedHashMap<>();
    private int mNextFolder = 1;
    private int mMod;
    private final Map<String, ClientState> mSyncStates = new HashMap<>();
    private final Map<String, ClientState> mFolderStates = new HashMap<>();
    private final Map<String, List<String>> mPingFolders = new HashMap<>();
    private final List<Map<Integer, String>> mGal = new ArrayList<>();
    /** The provisioning document's values (Provision page tags). */
    public final Map<Integer, String> policy = new LinkedHashMap<>();
    private boolean mPolicyRequired = true;
    private String mTempPolicyKey;
    private String mPolicyKey;
    private int mMaxPingSeconds = 3540;

    /** Out-of-office state: OofState, times, and per audience enabled, message, body type. */
    public int oofState;
    public String oofStart;
    public String oofEnd;
    public final String[][] oofMessages = {{"0", null, "TEXT"}, {"0", null, "TEXT"},
            {"0", null, "TEXT"}};
    /** The last DeviceInformation set by the device (Settings page tags). */
    public final Map<Integer, String> deviceInformation = new HashMap<>();
    public String devicePassword;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     * @param user the login (Basic authentication); an address when it holds '@'
     */
    public EasServer(int port, String user, String password) {
        mWantedPort = port;
        mUser = user;
        mPassword = password;
        mEmail = user.contains("@") ? user : user + "@localhost";
        addFolder("0", "Inbox", INBOX);
        addFolder("0", "Drafts", DRAFTS);
        addFolder("0", "Deleted Items", DELETED);
        addFolder("0", "Sent Items", SENT);
        addFolder("0", "Outbox", OUTBOX);
        addFolder("0", "Calendar", CALENDAR);
        addFolder("0", "Contacts", CONTACTS);
        addFolder("0", "Tasks", TASKS);
        policy.put(910, "0"); // DevicePasswordEnabled
        policy.put(920, "1"); // AllowSimpleDevicePassword
        policy.put(924, "1"); // AllowCamera
        policy.put(937, "1"); // AllowHTMLEmail
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : env("EAS_PORT", "8443");
        String user = args.length > 1 ? args[1] : env("EAS_USER", "user@example.test");
        String password = args.length > 2 ? args[2] : env("EAS_PASSWORD", "secret");
        String gal = args.length > 3 ? args[3] : System.getenv("EAS_GAL");
        EasServer server = new EasServer(Integer.parseInt(port), user, password);
        if (gal != null) {
            server.loadGal(gal);
        }
        server.start();
        System.out.println("Exchange ActiveSync stand-in at " + server.url() + " for " + user);
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value != null ? value : fallback;
    }

    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mWantedPort), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/Microsoft-Server-ActiveSync";
    }

    /** Whether commands need the provisioned policy key (HTTP 449 otherwise). */
    public synchronized void setPolicyRequired(boolean required) {
        mPolicyRequired = required;
    }

    /** Longest time a Ping waits for changes, in seconds. */
    public synchronized void setMaxPingSeconds(int seconds) {
        mMaxPingSeconds = seconds;
    }

    // ---- The store

    public synchronized Folder addFolder(String parentId, String name, int type) {
        Folder folder = new Folder(String.valueOf(mNextFolder++), parentId, name, type);
        mFolders.put(folder.id, folder);
        notifyAll();
        return folder;
    }

    /** The first folder of the type. */
    public synchronized Folder folder(int type) {
        for (Folder folder : mFolders.values()) {
            if (folder.type == type) {
                return folder;
            }
        }
        return null;
    }

    /** A copy of the items of the folder of the type. */
    public synchronized List<Item> items(int type) {
        return new ArrayList<>(folder(type).items.values());
    }

    private Item newItem(Folder folder) {
        Item item = new Item(folder.id + ":" + folder.mNextItem++);
        item.mod = ++mMod;
        folder.items.put(item.id, item);
        notifyAll();
        return item;
    }

    private void touch(Item item) {
        item.mod = ++mMod;
        notifyAll();
    }

    /**
     * Adds a calendar item, contact or task: its ApplicationData fields as tag, value pairs.
     */
    public synchronized Item addItem(int folderType, String body, Object... tagValues) {
        Item item = newItem(folder(folderType));
        item.text = body;
        for (int i = 0; i + 1 < tagValues.length; i += 2) {
            item.data.add((Integer) tagValues[i], String.valueOf(tagValues[i + 1]));
        }
        return item;
    }

    /** Delivers a MIME message to the inbox. */
    public synchronized Item deliver(String mime) {
        return storeMail(folder(INBOX), mime.getBytes(StandardCharsets.UTF_8), false);
    }

    /** One directory entry; the alias and names are taken from the address and display name. */
    public synchronized void addGalEntry(String email, String displayName, String phone,
            String office, String title, String company) {
        Map<Integer, String> entry = new LinkedHashMap<>();
        String[] names = displayName.split(" ", 2);
        String[] values = {displayName, phone, office, title, company,
                email.substring(0, email.indexOf('@')), names[0],
                names.length > 1 ? names[1] : null, null, null, email};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                entry.put(G_DISPLAY_NAME + i, values[i]);
            }
        }
        mGal.add(entry);
    }

    /** Reads directory entries, one a line: email;display name;phone;office;title;company. */
    public void loadGal(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = (line + ";;;;;").split(";", -1);
            if (f[0].contains("@")) {
                addGalEntry(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(),
                        f[5].trim());
            }
        }
    }

    private static String easDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** An iCalendar date-time (20240304T090000Z) in the EAS form. */
    private static String icalToEas(String value) {
        if (value == null || value.length() < 15) {
            return value;
        }
        return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8)
                + "T" + value.substring(9, 11) + ":" + value.substring(11, 13) + ":"
                + value.substring(13, 15) + ".000Z";
    }

    /** Stores a MIME message as a mail item of the folder. */
    private Item storeMail(Folder folder, byte[] raw, boolean read) {
        MimeMail mail = MimeMail.parse(raw);
        Item item = newItem(folder);
        item.mime = raw;
        item.text = mail.text;
        item.html = mail.html;
        item.attachments.addAll(mail.attachments);
        long when = System.currentTimeMillis();
        String date = mail.header("Date");
        if (date != null) {
            try {
                when = ZonedDateTime.parse(date.replaceAll("\\s*\\(.*\\)$", "").trim(),
                        DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                // keep the time of arrival
            }
        }
        Node data = item.data;
        data.add(TO, mail.header("To")).add(CC, mail.header("Cc")).add(FROM, mail.header("From"))
                .add(REPLY_TO, mail.header("Reply-To"))
                .add(SUBJECT, mail.header("Subject") != null ? mail.header("Subject") : "")
                .add(DATE_RECEIVED, easDate(when)).add(DISPLAY_TO, mail.header("To"))
                .add(IMPORTANCE, "1").add(READ, read ? "1" : "0").add(INTERNET_CPID, "65001");
        // As Exchange does, a mail and the mails that answer it (References, In-Reply-To) share
        // one ConversationId, opaque bytes
        Matcher root = Pattern.compile("<[^>]+>").matcher(mail.header("References") + " "
                + mail.header("In-Reply-To") + " " + mail.header("Message-ID"));
        UUID conversation = UUID.nameUUIDFromBytes((root.find() ? root.group() : item.id)
                .getBytes(StandardCharsets.UTF_8));
        Node conversationId = new Node(CONVERSATION_ID);
        conversationId.bytes = ByteBuffer.allocate(16).putLong(conversation
                .getMostSignificantBits()).putLong(conversation.getLeastSignificantBits()).array();
        data.kids.add(conversationId);
        String method = icalProperty(mail.calendar, "METHOD");
        if ("REQUEST".equalsIgnoreCase(method)) {
            data.add(MESSAGE_CLASS, "IPM.Schedule.Meeting.Request");
            Node meeting = new Node(MEETING_REQUEST);
            String start = icalProperty(mail.calendar, "DTSTART");
            meeting.add(ALL_DAY, start != null && start.length() == 8 ? "1" : "0")
                    .add(START_TIME, icalToEas(start))
                    .add(END_TIME, icalToEas(icalProperty(mail.calendar, "DTEND")))
                    .add(DTSTAMP, icalToEas(icalProperty(mail.calendar, "DTSTAMP")))
                    .add(LOCATION, icalProperty(mail.calendar, "LOCATION"))
                    .add(ORGANIZER, icalProperty(mail.calendar, "ORGANIZER")
                            .replaceFirst("(?i)^mailto:", ""))
                    .add(RESPONSE_REQUESTED, "1")
                    .add(GLOBAL_OBJ_ID, icalProperty(mail.calendar, "UID"));
            data.kids.add(meeting);
        } else {
            data.add(MESSAGE_CLASS, "CANCEL".equalsIgnoreCase(method)
                    ? "IPM.Schedule.Meeting.Canceled" : "IPM.Note");
        }
        return item;
    }

    /** The value of an iCalendar property (the first one), or null. */
    private static String icalProperty(String calendar, String name) {
        if (calendar == null) {
            return null;
        }
        for (String line : calendar.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            if (line.regionMatches(true, 0, name, 0, name.length())
                    && line.length() > name.length()
                    && (line.charAt(name.length()) == ':' || line.charAt(name.length()) == ';')) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    private Item findItem(String collectionId, String serverId) {
        Folder folder = collectionId != null ? mFolders.get(collectionId) : null;
        if (folder != null && folder.items.containsKey(serverId)) {
            return folder.items.get(serverId);
        }
        for (Folder f : mFolders.values()) {
            if (f.items.containsKey(serverId)) {
                return f.items.get(serverId);
            }
        }
        return null;
    }

    private Folder folderOf(Item item) {
        return mFolders.get(item.id.substring(0, item.id.indexOf(':')));
    }

    private Item move(Item item, Folder to) {
        folderOf(item).items.remove(item.id);
        Item moved = newItem(to);
        moved.data.kids.addAll(item.data.kids);
        moved.text = item.text;
        moved.html = item.html;
        moved.mime = item.mime;
        moved.attachments.addAll(item.attachments);
        return moved;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!authorized(auth)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"eas\"");
                send(exchange, 401, null, null);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equalsIgnoreCase("/autodiscover/autodiscover.xml")) {
                send(exchange, 200, "text/xml", autodiscover(new String(body,
                        StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                return;
            } else if (!path.equals("/Microsoft-Server-ActiveSync")) {
                send(exchange, 404, null, null);
                return;
            } else if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("MS-ASProtocolVersions", VERSIONS);
                exchange.getResponseHeaders().add("MS-ASProtocolCommands", COMMANDS_LIST);
                exchange.getResponseHeaders().add("MS-Server-ActiveSync", "14.1");
                send(exchange, 200, null, null);
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw != null ? raw : "").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String command = query.getOrDefault("Cmd", "");
            String device = query.getOrDefault("DeviceId", "");
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Node request = null;
            if (body.length > 0 && contentType != null && contentType.contains("wbxml")) {
                TreeParser parser = new TreeParser(body);
                parser.parse();
                request = parser.mRoot;
            }
            Serializer s;
            synchronized (this) {
                if (mPolicyRequired && !command.equals("Provision") && (mPolicyKey == null
                        || !mPolicyKey.equals(exchange.getRequestHeaders()
                                .getFirst("X-MS-PolicyKey")))) {
                    send(exchange, 449, null, null);
                    return;
                }
                if ((command.equals("SendMail") || command.equals("SmartReply"))
                        && request == null) {
                    // Before EAS 14: the message itself, SaveInSent=T (and a reply's source) in
                    // the URL
                    s = sendMail(reply(body, query.get("CollectionId"), query.get("ItemId")),
                            "T".equals(query.get("SaveInSent")));
                } else if (request == null && !command.equals("Ping")) {
                    send(exchange, 400, null, null);
                    return;
                } else {
                    s = answer(command, device, request);
                }
            }
            if (s == null) {
                send(exchange, 200, null, null);
            } else {
                s.done();
                send(exchange, 200, "application/vnd.ms-sync.wbxml", s.toByteArray());
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("EasServer: " + e);
            send(exchange, 500, null, null);
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String login = credentials.substring(0, colon);
        login = login.substring(login.indexOf('\\') + 1);
        return login.equalsIgnoreCase(mUser) && credentials.substring(colon + 1).equals(mPassword);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Only the mobile sync response schema and only the configured address are answered, any other
     * address getting error status 1; unlike an Exchange autodiscover service, this never answers
     * with a redirect to another address or URL.
     */
    private String autodiscover(String request) {
        String email = request.replaceAll("(?s).*<EMailAddress>\\s*([^<]*?)\\s*</EMailAddress>.*",
                "$1");
        String schema = "http://schemas.microsoft.com/exchange/autodiscover/";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
                .append("<Autodiscover xmlns=\"").append(schema)
                .append("responseschema/2006\"><Response xmlns=\"").append(schema)
                .append("mobilesync/responseschema/2006\">");
        if (!email.equalsIgnoreCase(mEmail)) {
            sb.append("<Error><Status>1</Status><Message>The email address can't be found."
                    + "</Message></Error>");
        } else {
            sb.append("<Culture>en:us</Culture><User><EMailAddress>").append(mEmail)
                    .append("</EMailAddress></User><Action><Settings><Server>")
                    .append("<Type>MobileSync</Type><Url>").append(url()).append("</Url><Name>")
                    .append(url()).append("</Name></Server></Settings></Action>");
        }
        return sb.append("</Response></Autodiscover>").toString();
    }

    /** Answers a WBXML command; null for an empty 200 answer. */
    private Serializer answer(String command, String device, Node request)
            throws IOException {
        Serializer s = new Serializer();
        switch (command) {
            case "Provision":
                provision(request, s);
                return s;
            case "FolderSync":
                folderSync(device, request, s);
                return s;
            case "FolderCreate":
                folderCreate(device, request, s);
                return s;
            case "Sync":
                s.start(SYNC).start(COLLECTIONS);
                for (Node collection : request.child(COLLECTIONS).all(COLLECTION)) {
                    sync(device, collection, s);
                }
                s.end().end();
                return s;
            case "ItemOperations":
                itemOperations(request, s);
                return s;
            case "SendMail":
            case "SmartReply":
                Node mime = request.child(C_MIME);
                Node source = request.child(C_SOURCE) != null ? request.child(C_SOURCE)
                        : new Node(C_SOURCE);
                return sendMail(reply(mime != null ? mime.bytes != null ? mime.bytes
                        : mime.text.getBytes(StandardCharsets.UTF_8) : null,
                        source.text(C_FOLDER_ID), source.text(C_ITEM_ID)),
                        request.child(C_SAVE_IN_SENT) != null);
            case "MoveItems":
                moveItems(request, s);
                return s;
            case "MeetingResponse":
                meetingResponse(request, s);
                return s;
            case "Settings":
                settings(request, s);
                return s;
            case "Ping":
                ping(device, request, s);
                return s;
            case "Search":
                search(request, s);
                return s;
            case "ResolveRecipients":
                resolveRecipients(request, s);
                return s;
            default:
                throw new IOException("Command not supported: " + command);
        }
    }

    private String newKey() {
        return String.valueOf(1000000000L + (mRandom.nextLong() & 0x7fffffffL) % 9000000000L);
    }

    /**
     * The policy document carries only the entries put in policy, four by default, where Exchange
     * sends its full set of provisioning settings.
     */
    private void provision(Node request, Serializer s) {
        s.start(V_PROVISION);
        Node policies = request.child(V_POLICIES);
        Node policyRequest = policies != null ? policies.child(V_POLICY) : null;
        if (request.child(V_REMOTE_WIPE) != null || policyRequest == null) {
            // Remote wipe acknowledged, or nothing asked
            s.data(V_STATUS, policyRequest == null && request.child(V_REMOTE_WIPE) == null
                    ? "2" : "1").end();
            return;
        }
        s.data(V_STATUS, "1").start(V_POLICIES).start(V_POLICY);
        s.data(V_TYPE, policyRequest.text(V_TYPE));
        String ackKey = policyRequest.text(V_KEY);
        if (ackKey == null) {
            mTempPolicyKey = newKey();
            s.data(V_STATUS, "1").data(V_KEY, mTempPolicyKey).start(V_DATA).start(V_DOC);
            for (Map.Entry<Integer, String> entry : policy.entrySet()) {
                s.data(entry.getKey(), entry.getValue());
            }
            s.end().end();
        } else if (ackKey.equals(mTempPolicyKey) && "1".equals(policyRequest.text(V_STATUS))) {
            mPolicyKey = newKey();
            mTempPolicyKey = null;
            s.data(V_STATUS, "1").data(V_KEY, mPolicyKey);
        } else {
            s.data(V_STATUS, "5"); // the key does not match
        }
        s.end().end().end();
    }

    private void folderSync(String device, Node request, Serializer s) {
        String key = request.text(F_SYNC_KEY);
        ClientState state = mFolderStates.get(device);
        s.start(F_SYNC);
        if ("0".equals(key) || state == null) {
            state = new ClientState();
            state.key = 0;
            mFolderStates.put(device, state);
        }
        if (!String.valueOf(state.key).equals(key)) {
            s.data(F_STATUS, "9").end(); // bad sync key
            return;
        }
        List<Node> changes = new ArrayList<>();
        for (Iterator<String> it = state.known.keySet().iterator(); it.hasNext(); ) {
            String id = it.next();
            if (!mFolders.containsKey(id)) {
                changes.add(new Node(F_DELETE).add(F_SERVER_ID, id));
                it.remove();
            }
        }
        for (Folder folder : mFolders.values()) {
            int version = (folder.parentId + "/" + folder.name).hashCode();
            Integer known = state.known.put(folder.id, version);
            if (known == null || known != version) {
                changes.add(new Node(known == null ? F_ADD : F_UPDATE)
                        .add(F_SERVER_ID, folder.id).add(F_PARENT, folder.parentId)
                        .add(F_NAME, folder.name).add(F_TYPE, String.valueOf(folder.type)));
            }
        }
        state.key++;
        s.data(F_STATUS, "1").data(F_SYNC_KEY, String.valueOf(state.key)).start(F_CHANGES);
        s.data(F_COUNT, String.valueOf(changes.size()));
        for (Node change : changes) {
            change.write(s);
        }
        s.end().end();
    }

    private void folderCreate(String device, Node request, Serializer s) {
        ClientState state = mFolderStates.get(device);
        String parent = request.text(F_PARENT);
        String name = request.text(F_NAME);
        s.start(F_CREATE);
        String status = "1";
        if (state == null || !String.valueOf(state.key).equals(request.text(F_SYNC_KEY))) {
            status = "9";
        } else if (!"0".equals(parent) && !mFolders.containsKey(parent)) {
            status = "5";
        } else if (name == null || name.isEmpty()) {
            status = "10";
        } else {
            for (Folder folder : mFolders.values()) {
                if (folder.parentId.equals(parent) && folder.name.equalsIgnoreCase(name)) {
                    status = "2"; // exists
                }
            }
        }
        s.data(F_STATUS, status);
        if (status.equals("1")) {
            int type = request.text(F_TYPE) != null ? Integer.parseInt(request.text(F_TYPE))
                    : USER_MAIL;
            Folder folder = addFolder(parent, name, type);
            state.known.put(folder.id, (folder.parentId + "/" + folder.name).hashCode());
            state.key++;
            s.data(F_SYNC_KEY, String.valueOf(state.key)).data(F_SERVER_ID, folder.id);
        }
        s.end();
    }

    /**
     * The body types and truncation sizes asked for, in order; a third value of 1 (MIMESupport 1)
     * gives MIME only for signed or encrypted mail.
     */
    private static List<int[]> bodyPreferences(Node options) {
        List<int[]> prefs = new ArrayList<>();
        if (options != null) {
            int smimeOnly = "1".equals(options.text(MIME_SUPPORT)) ? 1 : 0;
            if (options.child(MIME_SUPPORT) != null && !"0".equals(options.text(MIME_SUPPORT))) {
                prefs.add(new int[] {4, 0, smimeOnly});
            }
            for (Node pref : options.all(B_PREFERENCE)) {
                String size = pref.text(B_TRUNCATION);
                prefs.add(new int[] {Integer.parseInt(pref.text(B_TYPE)),
                        size != null ? Integer.parseInt(size) : 0, smimeOnly});
            }
        }
        return prefs;
    }

    /** The item's ApplicationData with the body in the first form asked for that it has. */
    private static Node appData(Item item, List<int[]> prefs) {
        Node data = new Node(APP_DATA);
        data.kids.addAll(item.data.kids);
        String[] bodies = {item.text, item.html, null,
                item.mime != null ? new String(item.mime, StandardCharsets.UTF_8) : null};
        String mimeType = item.mime == null ? ""
                : String.valueOf(MimeMail.parse(item.mime).header("Content-Type")).toLowerCase();
        boolean smime = mimeType.startsWith("multipart/signed")
                || mimeType.startsWith("application/pkcs7-mime");
        int type = 0;
        int size = 0;
        for (int[] pref : prefs) {
            if (pref[0] >= 1 && pref[0] <= 4 && bodies[pref[0] - 1] != null
                    && (pref[0] != 4 || pref[2] == 0 || smime)) {
                type = pref[0];
                size = pref[1];
                break;
            }
        }
        if (type == 0) {
            type = item.text != null ? 1 : item.html != null ? 2 : 0;
        }
        if (type > 0) {
            String value = bodies[type - 1];
            Node body = new Node(BODY).add(B_TYPE, String.valueOf(type))
                    .add(B_SIZE, String.valueOf(value.length()));
            if (size > 0 && value.length() > size) {
                value = value.substring(0, size);
                body.add(B_TRUNCATED, "1");
            }
            data.kids.add(body.add(B_DATA, value));
        }
        if (!item.attachments.isEmpty()) {
            Node attachments = new Node(ATTACHMENTS);
            for (int i = 0; i < item.attachments.size(); i++) {
                MimeMail.Part part = item.attachments.get(i);
                attachments.kids.add(new Node(ATTACHMENT).add(A_NAME, part.name)
                        .add(A_REFERENCE, item.id + ":" + i).add(A_METHOD, "1")
                        .add(B_SIZE, String.valueOf(part.data.length))
                        .add(A_CONTENT_ID, part.contentId).add(A_CONTENT_TYPE, part.type));
            }
            data.kids.add(attachments);
        }
        return data;
    }

    /** Takes a client's ApplicationData into the item (body apart, other fields replaced). */
    private void apply(Item item, Node data) {
        for (Node field : data.kids) {
            if (field.tag == BODY) {
                String type = field.text(B_TYPE);
                if ("2".equals(type)) {
                    item.html = field.text(B_DATA);
                } else {
                    item.text = field.text(B_DATA);
                }
            } else {
                item.data.put(field);
            }
        }
        touch(item);
    }

    private void sync(String device, Node collection, Serializer s) {
        String collectionId = collection.text(COLLECTION_ID);
        String key = collection.text(SYNC_KEY);
        Folder folder = mFolders.get(collectionId);
        String stateId = device + "/" + collectionId;
        ClientState state = mSyncStates.get(stateId);
        s.start(COLLECTION);
        if (collection.child(CLASS) != null) {
            s.data(CLASS, collection.text(CLASS));
        }
        if (folder == null) {
            s.data(SYNC_KEY, key).data(COLLECTION_ID, collectionId).data(STATUS, "8").end();
            return;
        } else if ("0".equals(key)) {
            mSyncStates.put(stateId, new ClientState());
            s.data(SYNC_KEY, "1").data(COLLECTION_ID, collectionId).data(STATUS, "1").end();
            return;
        } else if (state == null || !String.valueOf(state.key).equals(key)) {
            s.data(SYNC_KEY, "0").data(COLLECTION_ID, collectionId).data(STATUS, "3").end();
            return;
        }
        List<int[]> prefs = bodyPreferences(collection.child(OPTIONS));
        Node responses = new Node(RESPONSES);
        Node commands = collection.child(COMMANDS);
        boolean deletesAsMoves = !"0".equals(collection.text(DELETES_AS_MOVES));
        for (Node command : commands != null ? commands.kids : new ArrayList<Node>()) {
            String serverId = command.text(SERVER_ID);
            Item item = serverId != null ? folder.items.get(serverId) : null;
            if (command.tag == ADD) {
                item = newItem(folder);
                apply(item, command.child(APP_DATA) != null ? command.child(APP_DATA)
                        : new Node(APP_DATA));
                state.known.put(item.id, item.mod);
                responses.kids.add(new Node(ADD).add(CLIENT_ID, command.text(CLIENT_ID))
                        .add(SERVER_ID, item.id).add(STATUS, "1"));
            } else if (item == null) {
                responses.kids.add(new Node(command.tag).add(SERVER_ID, serverId)
                        .add(STATUS, "8"));
            } else if (command.tag == CHANGE) {
                // A change made here since the device's last version still goes out to it
                boolean current = Integer.valueOf(item.mod).equals(state.known.get(item.id));
                if (command.child(APP_DATA) != null) {
                    // The client's fields replace the server's even when the item changed here
                    // since the device last saw it, and no Conflict option is read; Exchange by
                    // default keeps the server's version in such a conflict.
                    apply(item, command.child(APP_DATA));
                }
                if (current) {
                    state.known.put(item.id, item.mod);
                }
            } else if (command.tag == DELETE) {
                state.known.remove(item.id);
                folder.items.remove(item.id);
                Folder deleted = folder(DELETED);
                if (deletesAsMoves && folder.isMail() && folder != deleted) {
                    move(item, deleted);
                }
                notifyAll();
            } else if (command.tag == FETCH) {
                Node fetched = new Node(FETCH).add(SERVER_ID, serverId).add(STATUS, "1");
                fetched.kids.add(appData(item, new ArrayList<>()));
                responses.kids.add(fetched);
            }
        }
        Node changes = new Node(COMMANDS);
        boolean more = false;
        if (!"0".equals(collection.text(GET_CHANGES))) {
            String window = collection.text(WINDOW_SIZE);
            int windowSize = window != null ? Math.min(512, Integer.parseInt(window)) : 100;
            for (Iterator<String> it = state.known.keySet().iterator(); it.hasNext(); ) {
                String id = it.next();
                if (!folder.items.containsKey(id)) {
                    if (changes.kids.size() == windowSize) {
                        more = true;
                        break;
                    }
                    changes.kids.add(new Node(DELETE).add(SERVER_ID, id));
                    it.remove();
                }
            }
            for (Item item : folder.items.values()) {
                Integer known = state.known.get(item.id);
                if (known == null || known != item.mod) {
                    if (changes.kids.size() == windowSize) {
                        more = true;
                        break;
                    }
                    Node change = new Node(known == null ? ADD : CHANGE)
                            .add(SERVER_ID, item.id);
                    change.kids.add(appData(item, prefs));
                    changes.kids.add(change);
                    state.known.put(item.id, item.mod);
                }
            }
        }
        state.key++;
        s.data(SYNC_KEY, String.valueOf(state.key)).data(COLLECTION_ID, collectionId)
                .data(STATUS, "1");
        if (more) {
            s.tag(MORE_AVAILABLE);
        }
        if (!changes.kids.isEmpty()) {
            changes.write(s);
        }
        if (!responses.kids.isEmpty()) {
            responses.write(s);
        }
        s.end();
    }

    /**
     * Only Fetch elements of the request are read, so EmptyFolderContents and Move operations,
     * which Exchange carries out, are skipped without any response element.
     */
    private void itemOperations(Node request, Serializer s) {
        s.start(I_OPERATIONS).data(I_STATUS, "1").start(I_RESPONSE);
        for (Node fetch : request.all(I_FETCH)) {
            s.start(I_FETCH);
            String reference = fetch.text(A_REFERENCE);
            if (reference != null) {
                int split = reference.lastIndexOf(':');
                Item item = split > 0 ? findItem(null, reference.substring(0, split)) : null;
                int index = split > 0 ? Integer.parseInt(reference.substring(split + 1)) : -1;
                if (item == null || index < 0 || index >= item.attachments.size()) {
                    s.data(I_STATUS, "15").data(A_REFERENCE, reference); // not found
                } else {
                    MimeMail.Part part = item.attachments.get(index);
                    s.data(I_STATUS, "1").data(A_REFERENCE, reference).start(I_PROPERTIES)
                            .data(A_CONTENT_TYPE, part.type)
                            .data(I_DATA, Base64.getEncoder().encodeToString(part.data)).end();
                }
            } else {
                String collectionId = fetch.text(COLLECTION_ID);
                String serverId = fetch.text(SERVER_ID);
                Item item = serverId != null ? findItem(collectionId, serverId) : null;
                if (item == null) {
                    s.data(I_STATUS, "6").data(SERVER_ID, serverId);
                } else {
                    Folder folder = folderOf(item);
                    s.data(I_STATUS, "1").data(COLLECTION_ID, folder.id).data(SERVER_ID, item.id)
                            .data(CLASS, folder.className()).start(I_PROPERTIES);
                    List<int[]> prefs = bodyPreferences(fetch.child(I_OPTIONS));
                    for (int[] pref : prefs) {
                        pref[1] = 0; // fetched whole
                    }
                    for (Node field : appData(item, prefs).kids) {
                        field.write(s);
                    }
                    s.end();
                }
            }
            s.end();
        }
        s.end().end();
    }

    /** Moves each item to its destination folder; status 3 gives the item's new server id. */
    private void moveItems(Node request, Serializer s) {
        s.start(X_MOVE_ITEMS);
        for (Node move : request.all(X_MOVE)) {
            Folder from = mFolders.get(move.text(X_SRC_FLD_ID));
            Item item = from != null ? from.items.get(move.text(X_SRC_MSG_ID)) : null;
            Folder to = mFolders.get(move.text(X_DST_FLD_ID));
            s.start(X_RESPONSE).data(X_SRC_MSG_ID, move.text(X_SRC_MSG_ID));
            if (item == null) {
                s.data(X_STATUS, "1"); // invalid source
            } else if (to == null) {
                s.data(X_STATUS, "2"); // invalid destination
            } else if (to == from) {
                s.data(X_STATUS, "4"); // same folder
            } else {
                s.data(X_STATUS, "3").data(X_DST_MSG_ID, move(item, to).id);
            }
            s.end();
        }
        s.end();
    }

    /**
     * The MIME of a reply (SmartReply) with In-Reply-To and References naming its source mail,
     * where it lacks them, as Exchange adds them; as it is when no source is named (SendMail).
     */
    private byte[] reply(byte[] mime, String folderId, String itemId) {
        Item source = itemId != null ? findItem(folderId, itemId) : null;
        MimeMail original = source != null && source.mime != null ? MimeMail.parse(source.mime)
                : null;
        String messageId = original != null ? original.headers.get("message-id") : null;
        if (mime == null || messageId == null) {
            return mime;
        }
        MimeMail mail = MimeMail.parse(mime);
        String references = original.headers.get("references");
        String head = "";
        if (mail.header("In-Reply-To") == null) {
            head += "In-Reply-To: " + messageId + "\r\n";
        }
        if (mail.header("References") == null) {
            head += "References: " + (references != null ? references + " " : "") + messageId
                    + "\r\n";
        }
        return (head + new String(mime, StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Keeps a sent message in Sent Items and delivers it to the inbox when addressed to us. */
    private Serializer sendMail(byte[] mime, boolean saveInSent) {
        // Mail addressed to anyone other than the configured address goes nowhere: only Sent Items
        // and the user's own inbox can get a copy, where Exchange delivers to every recipient.
        if (mime == null || mime.length == 0) {
            Serializer s = new Serializer();
            s.start(C_SEND_MAIL).data(C_STATUS, "107").end(); // invalid MIME
            return s;
        }
        MimeMail mail = MimeMail.parse(mime);
        if (saveInSent) {
            storeMail(folder(SENT), mime, true);
        }
        for (String address : mail.addresses("To", "Cc", "Bcc")) {
            if (address.equalsIgnoreCase(mEmail)) {
                storeMail(folder(INBOX), mime, false);
                break;
            }
        }
        return null;
    }

    private void meetingResponse(Node request, Serializer s) {
        s.start(M_RESPONSE);
        for (Node answer : request.all(M_REQUEST)) {
            String requestId = answer.text(M_REQUEST_ID);
            int response = Integer.parseInt(answer.text(M_USER_RESPONSE));
            Item item = requestId != null ? findItem(answer.text(M_COLLECTION_ID), requestId)
                    : null;
            Folder calendar = folder(CALENDAR);
            Node meeting = item != null ? item.data.child(MEETING_REQUEST) : null;
            s.start(M_RESULT).data(M_REQUEST_ID, requestId);
            if (item == null || (meeting == null && folderOf(item) != calendar)
                    || response < 1 || response > 3) {
                s.data(M_STATUS, "2").end(); // not a meeting request
                continue;
            }
            Item event = item;
            if (meeting != null) {
                // The invitation becomes a calendar item (replacing one of the same meeting)
                String uid = meeting.text(GLOBAL_OBJ_ID);
                calendar.items.values().removeIf(i -> uid != null && uid.equals(
                        i.field(CAL_UID)));
                event = newItem(calendar);
                event.text = item.text;
                event.data.add(CAL_SUBJECT, item.field(SUBJECT))
                        .add(CAL_START, meeting.text(START_TIME))
                        .add(CAL_END, meeting.text(END_TIME))
                        .add(CAL_LOCATION, meeting.text(LOCATION))
                        .add(CAL_ORGANIZER, meeting.text(ORGANIZER))
                        .add(CAL_UID, uid).add(CAL_DTSTAMP, meeting.text(DTSTAMP))
                        .add(CAL_ALL_DAY, meeting.text(ALL_DAY))
                        .add(CAL_MEETING_STATUS, "3");
                move(item, folder(DELETED));
            }
            event.data.put(new Node(CAL_BUSY, response == 1 ? "2" : "1"));
            // ResponseType: 2 tentative, 3 accepted, 4 declined
            event.data.put(new Node(CAL_RESPONSE_TYPE, String.valueOf(
                    response == 1 ? 3 : response == 2 ? 2 : 4)));
            touch(event);
            s.data(M_STATUS, "1");
            if (response == 3) {
                calendar.items.remove(event.id);
            } else {
                s.data(M_CALENDAR_ID, event.id);
            }
            s.end();
        }
        s.end();
    }

    /**
     * Only the Oof, DevicePassword and DeviceInformation blocks are handled; a UserInformation or
     * RightsManagementInformation block, which Exchange answers, gets status 2 here.
     */
    private void settings(Node request, Serializer s) {
        s.start(T_SETTINGS).data(T_STATUS, "1");
        for (Node block : request.kids) {
            s.start(block.tag);
            Node set = block.child(T_SET);
            if (block.tag == T_OOF && block.child(T_GET) != null) {
                s.data(T_STATUS, "1").start(T_GET).data(T_OOF_STATE, String.valueOf(oofState));
                if (oofState == 2) {
                    s.data(T_START, oofStart).data(T_END, oofEnd);
                }
                for (int i = 0; i < 3; i++) {
                    s.start(T_MESSAGE).tag(T_INTERNAL + i).data(T_ENABLED, oofMessages[i][0]);
                    if (oofMessages[i][1] != null) {
                        s.data(T_REPLY, oofMessages[i][1]);
                    }
                    s.data(T_BODY_TYPE, oofMessages[i][2]).end();
                }
                s.end();
            } else if (block.tag == T_OOF && set != null) {
                oofState = Integer.parseInt(set.text(T_OOF_STATE));
                oofStart = set.text(T_START);
                oofEnd = set.text(T_END);
                for (Node message : set.all(T_MESSAGE)) {
                    for (int i = 0; i < 3; i++) {
                        if (message.child(T_INTERNAL + i) != null) {
                            oofMessages[i] = new String[] {message.text(T_ENABLED),
                                    message.text(T_REPLY), message.text(T_BODY_TYPE)};
                        }
                    }
                }
                s.data(T_STATUS, "1");
            } else if (block.tag == T_DEVICE_PASSWORD && set != null) {
                devicePassword = set.text(T_PASSWORD);
                s.data(T_STATUS, "1");
            } else if (block.tag == T_DEVICE_INFO && set != null) {
                for (Node field : set.kids) {
                    deviceInformation.put(field.tag, field.text);
                }
                s.data(T_STATUS, "1");
            } else {
                s.data(T_STATUS, "2"); // protocol error
            }
            s.end();
        }
        s.end();
    }

    /** Whether the folder holds anything the device was not told of. */
    private boolean hasChanges(String device, Folder folder) {
        ClientState state = mSyncStates.get(device + "/" + folder.id);
        if (state == null) {
            return false; // never synced: the device syncs it anyway
        }
        for (Item item : folder.items.values()) {
            Integer known = state.known.get(item.id);
            if (known == null || known != item.mod) {
                return true;
            }
        }
        return !folder.items.keySet().containsAll(state.known.keySet());
    }

    /**
     * setMaxPingSeconds can end the wait before the heartbeat the device asked for, so status 1
     * comes back early; Exchange holds the request for the whole heartbeat when nothing changes.
     */
    private void ping(String device, Node request, Serializer s) {
        List<String> ids = new ArrayList<>();
        Node folders = request != null ? request.child(P_FOLDERS) : null;
        if (folders != null) {
            for (Node folder : folders.all(P_FOLDER)) {
                ids.add(folder.text(P_ID));
            }
            mPingFolders.put(device, ids);
        } else if (mPingFolders.containsKey(device)) {
            ids = mPingFolders.get(device);
        }
        s.start(P_PING);
        String heartbeat = request != null ? request.text(P_HEARTBEAT) : null;
        int seconds = heartbeat != null ? Integer.parseInt(heartbeat) : 480;
        if (ids.isEmpty()) {
            s.data(P_STATUS, "3").end(); // missing parameters
            return;
        } else if (seconds < 60 || seconds > 3540) {
            s.data(P_STATUS, "5").data(P_HEARTBEAT, seconds < 60 ? "60" : "3540").end();
            return;
        }
        long deadline = System.currentTimeMillis() + 1000L * Math.min(seconds, mMaxPingSeconds);
        List<String> changed = new ArrayList<>();
        while (true) {
            for (String id : ids) {
                Folder folder = mFolders.get(id);
                if (folder == null) {
                    s.data(P_STATUS, "7").end(); // folder hierarchy changed
                    return;
                } else if (hasChanges(device, folder)) {
                    changed.add(id);
                }
            }
            long wait = deadline - System.currentTimeMillis();
            if (!changed.isEmpty() || wait <= 0) {
                break;
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                break;
            }
        }
        s.data(P_STATUS, changed.isEmpty() ? "1" : "2");
        if (!changed.isEmpty()) {
            s.start(P_FOLDERS);
            for (String id : changed) {
                s.data(P_FOLDER, id);
            }
            s.end();
        }
        s.end();
    }

    /** Writes Range and Total of a search, and the results within the range. */
    private static void writeResults(Serializer s, List<Node> results, String range) {
        int first = 0;
        int last = 99;
        if (range != null && range.contains("-")) {
            first = Integer.parseInt(range.substring(0, range.indexOf('-')).trim());
            last = Integer.parseInt(range.substring(range.indexOf('-') + 1).trim());
        }
        int end = Math.min(results.size() - 1, last);
        for (int i = first; i <= end; i++) {
            results.get(i).write(s);
        }
        if (end >= first) {
            s.data(S_RANGE, first + "-" + end);
        }
        s.data(S_TOTAL, String.valueOf(results.size()));
    }

    /**
     * Mail search is a case-insensitive substring test, with no index, over subject, From, To and
     * bodies of mail folders, and of the query only FreeText and CollectionId are read; date
     * limits and the other criteria that Exchange applies are ignored.
     */
    private void search(Node request, Serializer s) {
        Node store = request.child(S_STORE);
        Node query = store.child(S_QUERY);
        Node options = store.child(S_OPTIONS);
        String range = options != null ? options.text(S_RANGE) : null;
        List<Node> results = new ArrayList<>();
        if ("GAL".equalsIgnoreCase(store.text(S_NAME))) {
            for (Map<Integer, String> entry : findGal(query.text)) {
                Node properties = new Node(S_PROPERTIES);
                for (Map.Entry<Integer, String> field : entry.entrySet()) {
                    properties.add(field.getKey(), field.getValue());
                }
                Node result = new Node(S_RESULT);
                result.kids.add(properties);
                results.add(result);
            }
        } else {
            Node and = query.child(979);
            Node criteria = and != null ? and : query;
            String text = criteria.text(S_FREE_TEXT);
            String collectionId = criteria.text(COLLECTION_ID);
            List<Item> found = new ArrayList<>();
            for (Folder folder : mFolders.values()) {
                if (!folder.isMail() || (collectionId != null && !folder.id.equals(collectionId))) {
                    continue;
                }
                for (Item item : folder.items.values()) {
                    String haystack = (item.field(SUBJECT) + " " + item.field(FROM) + " "
                            + item.field(TO) + " " + item.text + " " + item.html).toLowerCase();
                    if (text == null || haystack.contains(text.toLowerCase())) {
                        found.add(item);
                    }
                }
            }
            found.sort((a, b) -> String.valueOf(b.field(DATE_RECEIVED))
                    .compareTo(String.valueOf(a.field(DATE_RECEIVED))));
            List<int[]> prefs = bodyPreferences(options);
            for (Item item : found) {
                Node result = new Node(S_RESULT).add(CLASS, "Email").add(S_LONG_ID, item.id)
                        .add(COLLECTION_ID, folderOf(item).id);
                Node properties = new Node(S_PROPERTIES);
                properties.kids.addAll(appData(item, prefs).kids);
                result.kids.add(properties);
                results.add(result);
            }
        }
        s.start(S_SEARCH).data(S_STATUS, "1").start(S_RESPONSE).start(S_STORE)
                .data(S_STATUS, "1");
        writeResults(s, results, range);
        s.end().end().end();
    }

    /** Directory entries with a name, alias or address starting with the text. */
    private List<Map<Integer, String>> findGal(String text) {
        List<Map<Integer, String>> found = new ArrayList<>();
        String q = text != null ? text.trim().toLowerCase() : "";
        for (Map<Integer, String> entry : mGal) {
            boolean match = q.isEmpty() ? false : entry.getOrDefault(G_EMAIL, "")
                    .equalsIgnoreCase(q);
            for (int tag : new int[] {G_DISPLAY_NAME, G_ALIAS, G_FIRST, G_LAST, G_EMAIL}) {
                String value = entry.getOrDefault(tag, "").toLowerCase();
                match |= !q.isEmpty() && value.startsWith(q);
            }
            if (match) {
                found.add(entry);
            }
        }
        return found;
    }

    /**
     * The request's options are not read, so no certificates, availability or pictures come back
     * for a recipient even when asked, whereas Exchange can return them.
     */
    private void resolveRecipients(Node request, Serializer s) {
        s.start(R_RESOLVE).data(R_STATUS, "1");
        for (Node to : request.all(R_TO)) {
            String name = to.text.replaceAll(".*<([^>]+)>.*", "$1");
            List<Map<Integer, String>> found = findGal(name);
            if (found.isEmpty() && name.equalsIgnoreCase(mEmail)) {
                Map<Integer, String> self = new HashMap<>();
                self.put(G_DISPLAY_NAME, mUser);
                self.put(G_EMAIL, mEmail);
                found.add(self);
            }
            // 1 resolved, 2 ambiguous, 4 not resolved
            s.start(R_RESPONSE).data(R_TO, to.text)
                    .data(R_STATUS, found.isEmpty() ? "4" : found.size() == 1 ? "1" : "2")
                    .data(R_COUNT, String.valueOf(found.size()));
            for (Map<Integer, String> entry : found) {
                s.start(R_RECIPIENT).data(R_TYPE, "1")
                        .data(R_DISPLAY_NAME, entry.getOrDefault(G_DISPLAY_NAME, ""))
                        .data(R_EMAIL, entry.get(G_EMAIL)).end();
            }
            s.end();
        }
        s.end();
    }
}
