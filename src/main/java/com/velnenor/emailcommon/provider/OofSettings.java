/*
 * Carries an account's out of office settings across process boundaries as a Parcelable. CREATOR
 * rebuilds an instance by reading the fields back in exactly the order writeToParcel writes them,
 * with the three reply flags sent as ints. Any added field must be written and read at the same
 * position in both.
 */
package com.velnenor.emailcommon.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The out of office settings of an Exchange account, as the Settings command reads and writes
 * them. oofState: 0 off, 1 on, 2 on between startTime and endTime (timestamps as text). bodyType:
 * 0 HTML, otherwise plain text.
 */
public class OofSettings implements Parcelable {
    public int oofState;
    public String startTime;
    public String endTime;
    public boolean internalReplyEnabled;
    public String internalMessage;
    public boolean externalKnownReplyEnabled;
    public String externalKnownMessage;
    public boolean externalUnknownReplyEnabled;
    public String externalUnknownMessage;
    public int bodyType;

    public static final Creator<OofSettings> CREATOR = new Creator<OofSettings>() {
        @Override
        public OofSettings createFromParcel(Parcel in) {
            OofSettings s = new OofSettings();
            s.oofState = in.readInt();
            s.startTime = in.readString();
            s.endTime = in.readString();
            // Any nonzero int reads as true; writeToParcel sends only 1 or 0.
            s.internalReplyEnabled = in.readInt() != 0;
            s.internalMessage = in.readString();
            s.externalKnownReplyEnabled = in.readInt() != 0;
            s.externalKnownMessage = in.readString();
            s.externalUnknownReplyEnabled = in.readInt() != 0;
            s.externalUnknownMessage = in.readString();
            s.bodyType = in.readInt();
            return s;
        }

        @Override
        public OofSettings[] newArray(int size) {
            return new OofSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is a contract with createFromParcel; changing one without the other
        // shifts every later field.
        dest.writeInt(oofState);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(internalReplyEnabled ? 1 : 0);
        dest.writeString(internalMessage);
        dest.writeInt(externalKnownReplyEnabled ? 1 : 0);
        dest.writeString(externalKnownMessage);
        dest.writeInt(externalUnknownReplyEnabled ? 1 : 0);
        dest.writeString(externalUnknownMessage);
        dest.writeInt(bodyType);
    }
}
