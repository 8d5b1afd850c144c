package com.velnenor.email;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.provider.SearchContent;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.service.SearchParams;

/**
 * What a message list shows: the account and mailbox (or filter) of an EmailActivity intent,
 * its sort, and for a search the query and where its results are kept.
 */
public class MessageListContext implements Parcelable {
    public final long accountId;
    /** The mailbox or filter id (negative for filters) that is shown or searched. */
    public final long mailboxId;
    /** The mailbox that holds the search results; -1 when not a search of one account. */
    public long searchMailboxId = -1;
    /** Set until the list has started the search. */
    public boolean newSearch;
    /** Whether the search also asks the server (IMAP and Exchange accounts). */
    public boolean searchOnServer;
    private final SearchParams mSearchParams;
    private final boolean mAgendaSupported;
    private SortType mSortType;

    private MessageListContext(long accountId, long mailboxId, SearchParams searchParams,
            SortType sortType, boolean agendaSupported) {
        this.accountId = accountId;
        this.mailboxId = mailboxId;
        mSearchParams = searchParams;
        mSortType = sortType;
        mAgendaSupported = agendaSupported;
        newSearch = searchParams != null;
    }

    /**
     * The list context of an EmailActivity intent (ACCOUNT_ID, MAILBOX_ID, and for a search
     * QUERY_STRING and SORT_TYPE), or null when it names no account.
     */
    public static MessageListContext forIntent(Context context, Intent intent) {
        long accountId = intent.getLongExtra("ACCOUNT_ID", -1L);
        if (accountId == -1L) {
            return null;
        }
        long mailboxId = intent.getLongExtra("MAILBOX_ID", -1L);
        if (mailboxId == -1L) {
            mailboxId = Mailbox.findMailboxOfType(context, accountId, 0);
        }
        SortType sortType = (SortType) intent.getSerializableExtra("SORT_TYPE");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            SearchParams params = new SearchParams(mailboxId, intent.getStringExtra("QUERY_STRING"));
            params.filterType = SearchContent.searchTypes[0];
            MessageListContext result = new MessageListContext(accountId, mailboxId, params,
                    sortType, false);
            result.searchMailboxId = SearchContent.getSearchMailboxId(context, mailboxId);
            String protocol = Account.getProtocol(context, accountId);
            result.searchOnServer = protocol != null && !Protocol.isPop3(context, protocol);
            return result;
        }
        return new MessageListContext(accountId, mailboxId, null, sortType,
                mailboxId >= 0 && Mailbox.getMailboxType(context, mailboxId) == 0);
    }

    public boolean isSearch() {
        return mSearchParams != null;
    }

    public SearchParams getSearchParams() {
        return mSearchParams;
    }

    /** The mailbox whose messages the list shows: for a search the one with its results. */
    public long getMailboxId() {
        return isSearch() && searchMailboxId != -1 ? searchMailboxId : mailboxId;
    }

    /** The mailbox or filter that the user opened (or searches). */
    public long getFolderId() {
        return mailboxId;
    }

    public SortType getSortType() {
        return mSortType;
    }

    public void setSortType(SortType sortType) {
        mSortType = sortType;
    }

    /** The agenda is shown above an inbox, not above other folders or search results. */
    public boolean isAgendaSupported() {
        return mAgendaSupported;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(accountId);
        dest.writeLong(mailboxId);
        dest.writeLong(searchMailboxId);
        dest.writeInt(newSearch ? 1 : 0);
        dest.writeInt(searchOnServer ? 1 : 0);
        dest.writeParcelable(mSearchParams, flags);
        dest.writeInt(mAgendaSupported ? 1 : 0);
        dest.writeSerializable(mSortType);
    }

    public static final Parcelable.Creator<MessageListContext> CREATOR =
            new Parcelable.Creator<MessageListContext>() {
        @Override
        public MessageListContext createFromParcel(Parcel in) {
            long accountId = in.readLong();
            long mailboxId = in.readLong();
            long searchMailboxId = in.readLong();
            boolean newSearch = in.readInt() != 0;
            boolean searchOnServer = in.readInt() != 0;
            SearchParams params = in.readParcelable(SearchParams.class.getClassLoader());
            boolean agenda = in.readInt() != 0;
            MessageListContext result = new MessageListContext(accountId, mailboxId, params,
                    (SortType) in.readSerializable(), agenda);
            result.searchMailboxId = searchMailboxId;
            result.newSearch = newSearch;
            result.searchOnServer = searchOnServer;
            return result;
        }

        @Override
        public MessageListContext[] newArray(int size) {
            return new MessageListContext[size];
        }
    };
}
