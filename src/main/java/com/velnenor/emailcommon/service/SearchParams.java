package com.velnenor.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a search looks for and which page of results it wants: the mailbox searched, the query,
 * the search type (field) chosen, and offset and limit of the results. Passed to the mail
 * service over binder.
 */
public class SearchParams implements Parcelable {

    /** Results asked for per page. */
    private static final int DEFAULT_LIMIT = 10;

    public long mailboxId;
    public String query;
    /** Search strategy, the last path segment of the search URI ("all" or a field). */
    public String filterType;
    public int filterIndex;
    public int offset;
    public int limit = DEFAULT_LIMIT;
    /** Set when the user leaves the search; results that come later are dropped. */
    public boolean cancelled;

    public SearchParams(long mailboxId, String query) {
        this.mailboxId = mailboxId;
        this.query = query;
    }

    private SearchParams(Parcel in) {
        mailboxId = in.readLong();
        query = in.readString();
        filterType = in.readString();
        filterIndex = in.readInt();
        offset = in.readInt();
        limit = in.readInt();
        cancelled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mailboxId);
        dest.writeString(query);
        dest.writeString(filterType);
        dest.writeInt(filterIndex);
        dest.writeInt(offset);
        dest.writeInt(limit);
        dest.writeInt(cancelled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SearchParams> CREATOR =
            new Parcelable.Creator<SearchParams>() {
                @Override
                public SearchParams createFromParcel(Parcel in) {
                    return new SearchParams(in);
                }

                @Override
                public SearchParams[] newArray(int size) {
                    return new SearchParams[size];
                }
            };
}
