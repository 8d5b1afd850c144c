package com.velnenor.emailcommon.mail;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velnenor.emailcommon.internet.MimeUtility;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * An e-mail address with an optional personal (display) name.
 *
 * Lists of addresses are read from RFC 822 header text (parse) and written back to it (toHeader),
 * and are kept in the provider in a packed form (pack/unpack): the addresses separated by
 * LIST_DELIMITER, each followed by PERSONAL_DELIMITER and its personal name when it has one.
 * unpack also takes plain header text, so a column that holds "Name <a@b.c>" reads the same.
 */
public class Address implements Parcelable {
    private static final char LIST_DELIMITER = '\u0001';
    private static final char PERSONAL_DELIMITER = '\u0002';
    private static final Address[] EMPTY = new Address[0];

    /** Characters that a personal name may hold only inside quotes. */
    private static final String SPECIALS = "()<>@,;:\\\".[]";
    private static final String ATOM = "[^\\s@\"(),:;<>\\\\\\[\\].]+";
    private static final Pattern ADDRESS_PATTERN = Pattern.compile(
            "^(" + ATOM + "(\\." + ATOM + ")*|\"([^\"\\\\]|\\\\.)*\")@(" + ATOM + "(\\." + ATOM
                    + ")*|\\[[^\\[\\]\\\\]*\\])$");

    private String mAddress;
    private String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    public Address(String address, String personal) {
        setAddress(address);
        setPersonal(personal);
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address == null ? null : address.trim();
    }

    /** The personal name, or null when there is none. */
    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Sets the personal name. Surrounding quotes are dropped and encoded words decoded; an empty
     * name becomes null.
     */
    public void setPersonal(String personal) {
        if (personal != null) {
            personal = personal.trim();
            if (personal.length() > 1 && personal.charAt(0) == '"'
                    && personal.charAt(personal.length() - 1) == '"') {
                personal = unquote(personal);
            }
            personal = MimeUtility.decode(personal).trim();
            if (personal.isEmpty()) {
                personal = null;
            }
        }
        mPersonal = personal;
    }

    /** The personal name if there is one, else the address. */
    public String getDisplayName() {
        return mPersonal != null ? mPersonal : mAddress;
    }

    /** The name to show to the user: the personal name, or the address when there is none. */
    public String toFriendly() {
        return getDisplayName();
    }

    /** "Personal <address>", the name quoted when it holds special characters. */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        return quoteIfNeeded(mPersonal) + " <" + mAddress + ">";
    }

    /** As toString, but a name with characters outside US-ASCII is written as encoded words. */
    public String toHeader() {
        if (mPersonal == null) {
            return mAddress;
        }
        String name = MimeUtility.isAscii(mPersonal) ? quoteIfNeeded(mPersonal)
                : MimeUtility.encodeWords(mPersonal);
        return name + " <" + mAddress + ">";
    }

    /** This address in the packed form. */
    public String pack() {
        return mPersonal == null ? mAddress : mAddress + PERSONAL_DELIMITER + mPersonal;
    }

    /** Addresses are the same when their address parts match, whatever the case or name. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        String other = ((Address) o).mAddress;
        return mAddress == null ? other == null : mAddress.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        if (mAddress == null) {
            return 0;
        }
        // Folds each character the way equalsIgnoreCase compares it, whatever the default locale
        int hash = 0;
        for (int i = 0; i < mAddress.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(mAddress.charAt(i)));
        }
        return hash;
    }

    /** Whether the text is one well formed address (local@domain), with no name or brackets. */
    public static boolean isValid(String address) {
        return address != null && ADDRESS_PATTERN.matcher(address.trim()).matches();
    }

    /**
     * Parses an RFC 822 address list, such as a To header: "A <a@b.c>, b@c.d (B), g: c@d.e;".
     * Names may be quoted, hold escapes, comments and encoded words; group names are dropped.
     * Entries that hold no valid address are left out. Never returns null.
     */
    public static Address[] parse(String list) {
        if (list == null || list.isEmpty()) {
            return EMPTY;
        }
        ArrayList<Address> result = new ArrayList<Address>();
        StringBuilder entry = new StringBuilder();
        boolean quoted = false;
        int angle = 0;
        int comment = 0;
        for (int i = 0, n = list.length(); i < n; i++) {
            char c = list.charAt(i);
            if (c == '\\' && (quoted || comment > 0) && i + 1 < n) {
                entry.append(c).append(list.charAt(++i));
                continue;
            }
            if (quoted) {
                quoted = c != '"';
            } else if (comment > 0) {
                if (c == '(') {
                    comment++;
                } else if (c == ')') {
                    comment--;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '(') {
                comment++;
            } else if (c == '<') {
                angle++;
            } else if (c == '>' && angle > 0) {
                angle--;
            } else if (angle == 0 && (c == ',' || c == ';')) {
                addEntry(entry.toString(), result);
                entry.setLength(0);
                continue;
            } else if (angle == 0 && c == ':') {
                // A group name: the addresses follow it
                entry.setLength(0);
                continue;
            }
            entry.append(c);
        }
        addEntry(entry.toString(), result);
        return result.toArray(new Address[result.size()]);
    }

    /** Adds the address in one list entry, "Name <addr>" or "addr (Name)", when it is valid. */
    private static void addEntry(String entry, ArrayList<Address> result) {
        StringBuilder phrase = new StringBuilder();
        StringBuilder comments = new StringBuilder();
        StringBuilder bare = new StringBuilder();
        String angleAddress = null;
        boolean quoted = false;
        int comment = 0;
        for (int i = 0, n = entry.length(); i < n; i++) {
            char c = entry.charAt(i);
            if (comment > 0) {
                if (c == '\\' && i + 1 < n) {
                    comments.append(entry.charAt(++i));
                    continue;
                } else if (c == '(') {
                    comment++;
                } else if (c == ')' && --comment == 0) {
                    comments.append(' ');
                    continue;
                }
                comments.append(c);
            } else if (quoted) {
                if (c == '\\' && i + 1 < n) {
                    phrase.append(entry.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    phrase.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '(') {
                comment++;
            } else if (c == '<' && angleAddress == null) {
                int end = entry.indexOf('>', i);
                angleAddress = entry.substring(i + 1, end < 0 ? n : end);
                i = end < 0 ? n : end;
            } else {
                phrase.append(c);
                bare.append(c);
            }
        }
        String address;
        String personal;
        if (angleAddress != null) {
            // A source route "@a,@b:x@y" names the relays; only the mailbox after it is kept
            int colon = angleAddress.lastIndexOf(':');
            address = angleAddress.substring(colon + 1).trim();
            personal = phrase.toString();
            if (personal.trim().isEmpty()) {
                personal = comments.toString();
            }
        } else {
            address = bare.toString().trim();
            personal = comments.toString();
        }
        if (isValid(address)) {
            result.add(new Address(address, personal.replaceAll("\\s+", " ")));
        }
    }

    /** The list as header text, e.g. for a To header; null for an empty list. */
    public static String toHeader(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toHeader());
        }
        return sb.toString();
    }

    /** The friendly names of the list, comma separated; null for an empty list. */
    public static String toFriendly(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toFriendly());
        }
        return sb.toString();
    }

    /** The friendly names of a packed list; null when it holds no address. */
    public static String toFriendlyString(String packedList) {
        return toFriendly(unpack(packedList));
    }

    /** A packed list shown in full, "Name <a@b.c>, d@e.f"; "" when it holds no address. */
    public static String toDisplayString(String packedList) {
        Address[] addresses = unpack(packedList);
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toString());
        }
        return sb.toString();
    }

    /** The list in the packed form; "" for an empty list. */
    public static String pack(Address[] addresses) {
        if (addresses == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(LIST_DELIMITER);
            }
            sb.append(address.pack());
        }
        return sb.toString();
    }

    /** Reads a packed list, or plain header text when it holds no delimiter. Never null. */
    public static Address[] unpack(String packedList) {
        if (packedList == null || packedList.isEmpty()) {
            return EMPTY;
        }
        if (packedList.indexOf(LIST_DELIMITER) < 0 && packedList.indexOf(PERSONAL_DELIMITER) < 0) {
            return parse(packedList);
        }
        ArrayList<Address> result = new ArrayList<Address>();
        for (String item : TextUtils.split(packedList, String.valueOf(LIST_DELIMITER))) {
            int split = item.indexOf(PERSONAL_DELIMITER);
            Address address = split < 0 ? new Address(item)
                    : new Address(item.substring(0, split), item.substring(split + 1));
            if (!TextUtils.isEmpty(address.getAddress())) {
                result.add(address);
            }
        }
        return result.toArray(new Address[result.size()]);
    }

    /** The first address of a packed list, or null. */
    public static Address unpackFirst(String packedList) {
        Address[] addresses = unpack(packedList);
        return addresses.length > 0 ? addresses[0] : null;
    }

    private static String quoteIfNeeded(String personal) {
        for (int i = 0; i < personal.length(); i++) {
            if (SPECIALS.indexOf(personal.charAt(i)) >= 0) {
                return '"' + personal.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            }
        }
        return personal;
    }

    private static String unquote(String quoted) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1, n = quoted.length() - 1; i < n; i++) {
            char c = quoted.charAt(i);
            if (c == '\\' && i + 1 < n) {
                c = quoted.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeString(mPersonal);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in.readString(), in.readString());
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
