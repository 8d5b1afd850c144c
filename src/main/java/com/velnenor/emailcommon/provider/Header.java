/*
 * Persists one mail header as a row: a name and value tied to a message key. It moves through the
 * content provider as ContentValues going out and a Cursor coming in, and through a Parcel between
 * components. The parcel constructor and writeToParcel must keep the same field order, and restore
 * depends on the cursor's column positions.
 */
package com.velnenor.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Header extends EmailContent implements Parcelable, HeaderColumns {
    /**
     * Rebuilds instances through the private parcel constructor.
     */
    public static final Creator<Header> CREATOR = new Creator<Header>() {
        @Override
        public Header createFromParcel(Parcel in) {
            return new Header(in);
        }

        @Override
        public Header[] newArray(int size) {
            return new Header[size];
        }
    };
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.BASE_CONTENT_URI + "/header");
    public long headerMessageKey;
    public String headerName;
    public String headerValue;

    public Header() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Reads id, message key, name and value in exactly the order writeToParcel writes them, so
     * changing one order without the other puts values in the wrong fields.
     */
    private Header(Parcel in) {
        mBaseUri = CONTENT_URI;
        id = in.readLong();
        headerMessageKey = in.readLong();
        headerName = in.readString();
        headerValue = in.readString();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // These keys are literals that match the HeaderColumns constants, and "_id" is written
        // too.
        cv.put("_id", id);
        cv.put("messageKey", headerMessageKey);
        cv.put("name", headerName);
        cv.put("value", headerValue);
        return cv;
    }

    @Override
    public void restore(Cursor cursor) {
        // These positional reads assume the columns come as _id, messageKey, name, value.
        // HeaderUtils.loadHeaders relies on the same positions 2 and 3.
        id = cursor.getLong(0);
        headerMessageKey = cursor.getLong(1);
        headerName = cursor.getString(2);
        headerValue = cursor.getString(3);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(headerMessageKey);
        dest.writeString(headerName);
        dest.writeString(headerValue);
    }
}
