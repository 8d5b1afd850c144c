/*
 * Adds header rows to a wrapped message adapter, grouping rows by a category chosen from the sort
 * type: a day or week bucket, read state, size band, priority, attachment kind, schedule bucket,
 * search result source, or the sender, recipient or subject text. Swapping in a cursor sets a
 * flag, so the next onChanged notification runs rebuildHeaders. That picks a builder for the sort
 * type to fill mHeaders with list positions and texts, then derives the fast-scroll sections and
 * the per-header metadata. getView, getItem, getItemId, getItemViewType and isEnabled first ask
 * getHeaderForPosition; header positions get divider views, and data positions are shifted by
 * toDataPosition before reaching the wrapped adapter. The date, schedule and metadata code
 * binary-search the cursor, so they rely on its rows being sorted ascending by category.
 */
package com.velnenor.email.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sonyericsson.email.utils.ThreadCursor;
import com.velnenor.email.MessageListContext;
import com.velnenor.email.R;
import com.velnenor.email.SortType;
import com.velnenor.email.schedule.MessageListScheduledHeader;
import com.velnenor.mail.log.Elog;
import com.woxthebox.zephyr.StickySectionsContainer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * MessagesAdapterWithHeaders wraps MessagesAdapter and adds the functionality of "headers" to it.
 */
public class MessagesAdapterWithHeaders extends MessagesAdapterDecorator implements SectionIndexer
    , StickySectionsContainer.StickySectionsAdapter {

    private final Context mContext;
    /**
     * Supplies the sort type, which picks the header builder, the category of each row and the
     * section style.
     */
    private MessageListContext mMessageListContext;
    /**
     * Maps a list position, with earlier header rows counted in, to the header text shown there; a
     * TreeMap keeps the keys ascending, which toDataPosition, computeHeaderMetaData and
     * getSectionTitle rely on.
     */
    private TreeMap<Integer, String> mHeaders = new TreeMap<Integer, String>();
    /**
     * Number of header rows. getCount adds it to the data count, and addHeader, hasHeaderAt and
     * removeHeaderAt add it to a data position to get the matching list position while headers are
     * still being added in order.
     */
    private int mHeaderCount = 0;
    /**
     * Section start position to section label; the LinkedHashMap keeps insertion order, which
     * follows the ascending header order, so getPositionForSection can index its keys by section
     * number.
     */
    private HashMap<Integer, String> mSectionMap = new LinkedHashMap<Integer, String>();
    /**
     * Labels handed to the fast scroller by getSections; null until rebuildSections first runs.
     */
    private Object[] mSections;
    /**
     * Range data for each header, keyed by header text, so headers sharing one text share one
     * entry.
     */
    private HashMap<String, HeaderMetaData> mMetaDataMap =
            new LinkedHashMap<String, HeaderMetaData>();
    /**
     * Buckets timestamps for getDateCategory; replaced on each resetHeaders through
     * getCalendarHolder.
     */
    private CalendarHolder mCalendarHolder;
    /**
     * When set, getCalendarHolder returns it on every reset in place of a new holder.
     */
    static CalendarHolder sharedCalendarHolder;
    /**
     * Set by swapCursor so that the next onChanged rebuilds the headers once for the new cursor.
     */
    private boolean mNeedsRebuild;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday and 6 is Saturday.
     */
    private static final int[] weekdayStringIds = {
        R.string.email_header_sunday,
        R.string.email_header_monday,
        R.string.email_header_tuesday,
        R.string.email_header_wednesday,
        R.string.email_header_thursday,
        R.string.email_header_friday,
        R.string.email_header_saturday
    };

    /**
     * Row range of one header: start is the header's list position, dataStart is the data position
     * of its first row, count is the rows from there in the first row's category, and tail is the
     * rest of the rows up to the next header.
     */
    private static class HeaderMetaData {
        private int count;
        private int start;
        private int tail;
        private int dataStart;

        public void setCount(int count) {
            this.count = count;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public void setDataStart(int dataStart) {
            this.dataStart = dataStart;
        }

        public void setTail(int tail) {
            this.tail = tail;
        }

        public boolean containsPosition(int position) {
            // True for list positions after the header row up to its last row; with start 3, count
            // 2 and tail 1 this is positions 4 to 6, and never the header row itself.
            return (position > start
                    && position <= start + count + tail);
        }

        @Override
        public String toString() {
            return count + " " + start + " " + dataStart + " " + tail;
        }
    }

    public MessagesAdapterWithHeaders(Context context, MessagesAdapter.Callback messagesCallback,
            MessageListContext messageListContext, MessagesAdapter messagesAdapter) {
        super(context, messagesCallback, messagesAdapter);
        mContext = context;
        mMessageListContext = messageListContext;
        // Sets up the calendar holder before any category can be computed.
        resetHeaders();
        registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // The rebuild waits for this notification so the new cursor is read only after the
                // change has been announced; clearing the flag afterwards keeps later
                // notifications, such as check box changes, from rebuilding again.
                if (mNeedsRebuild) {
                    rebuildHeaders();
                    mNeedsRebuild = false;
                }
                int sortType = MailListSortUtility.getSortTypeCode(
                        mMessageListContext.getSortType());
                // For sort codes 3 and 12 the sections are first letters of the header texts, so
                // the letter index is rebuilt on each change.
                if (sortType == 3
                        || sortType == 12) {
                    buildSectionIndex();
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                // An invalidated data set has no rows to group, so the headers and metadata are
                // dropped.
                resetHeaders();
            }
        });
    }

    /**
     * Set the message list context
     */
    public void setMessageListContext(MessageListContext mlc) {
        mMessageListContext = mlc;
    }

    /**
     * Find the first position of a category. Uses binary search.
     */
    private int findPositionIndex(int category, int begin, int end) {
        // Binary search for the first row whose category is at least the given one, within a range
        // sorted ascending whose begin row is taken to be below it; the result lies in (begin,
        // end], and end means no such row. Example with categories [0,0,2,2,5], target 1, range 0
        // to 5: row 2 has 2, so go to 0..2; row 1 has 0, so go to 1..2; the range is one wide,
        // giving 2.
        if ((end - begin) <= 1) {
            return end;
        }
        int m = (end + begin) / 2;

        int lmValue;
        Cursor cursor = getCursor();
        // Moving the cursor and reading it are done under the cursor's lock, so other code locking
        // the same cursor cannot move it between the two steps.
        synchronized (cursor) {
            cursor.moveToPosition(m);
            int categoryInM = getCategory(cursor);
            lmValue = categoryInM;
        }
        // search in 2nd half
        if (lmValue < category) {
            return findPositionIndex(category, m, end);
        } else if (lmValue >= category) {
            // search in 1st half
            return findPositionIndex(category, begin, m);
        }
        return -1;
    }

    /**
     * The number of rows from dataStart, before end, in the category of the row at dataStart;
     * the rows after them under the same header are its tail.
     */
    private int findPositionIndex(int dataStart, int end) {
        // Returns 0 for an empty range. Otherwise it searches for the first row of the next
        // category up; with categories [3,3,3,4] from dataStart 0 and end 4, the search for 4
        // returns 3, so three rows belong to the first row's category.
        if (dataStart >= end) {
            return 0;
        }
        int category;
        Cursor cursor = getCursor();
        synchronized (cursor) {
            cursor.moveToPosition(dataStart);
            category = getCategory(cursor);
        }
        return findPositionIndex(category + 1, dataStart, end) - dataStart;
    }

    /**
     * Returns the last category of the given sort type.
     */
    private int categoryForSort(SortType sortType) {
        // The highest category each sort produces; the date and schedule builders step categories
        // upward until they reach it. Any other sort gives -1.
        switch (sortType) {
        case SORT_BY_SCHEDULE:
            return 106;
        case SORT_BY_DATE:
            return 11;
        case SORT_BY_ATTACHMENTS:
            return 62;
        case SORT_BY_SIZE:
            return 46;
        case SORT_BY_PRIORITY:
            return 52;
        case SORT_BY_UNREAD:
            return 21;
        default:
            return -1;
        }
    }

    @Override
    public View createHeaderView(Context context, ViewGroup parent) {
        // Sticky headers use the same divider layout as the header rows in the list.
        return obtainDividerView(null, parent);
    }

    /**
     * Creates a new divider view or reuses the convert view
     */
    private View obtainDividerView(View convertView, ViewGroup parent) {
        // A recycled view is returned as is, since only divider views are passed back for header
        // positions.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.message_list_titlebar_divider, parent, false);
        }
        return convertView;
    }

    private String getWeekdayHeader(Resources resources, int category) {
        Calendar calendar = Calendar.getInstance();

        // DAY_OF_WEEK counts from 1 for Sunday, so baseIndex is 0 to 6. Category n means n days
        // ago: on a Tuesday (baseIndex 2), category 4 gives -2, which wraps to 5, Friday.
        int baseIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int index = baseIndex;
        switch (category) {
        case 2:
            index = baseIndex - 2;
            break;
        case 3:
            index = baseIndex - 3;
            break;
        case 4:
            index = baseIndex - 4;
            break;
        case 5:
            index = baseIndex - 5;
            break;
        case 6:
            index = baseIndex - 6;
            break;
        default:
            break;
        }

        // Adding the array length before the modulo keeps negative indexes in range.
        index = (index + weekdayStringIds.length) % weekdayStringIds.length;
        return resources.getString(weekdayStringIds[index]);
    }

    private void setHeaderText(View divider, String title) {
        TextView typeText = (TextView) divider.findViewById(R.id.message_list_header_text);
        typeText.setText(title);
    }

    @Override
    public void bindHeaderView(Context context, View view, int position) {
        // The sticky header shows the header text at the given position, which is the sentinel
        // "idx_not_header" when no header is stored there.
        setHeaderText(view, getHeaderForPosition(position));
    }

    /**
     * Used to verify which dividers will be drawn
     */
    private boolean shouldShowSectionHeader(MessageListItem item, int position) {

        // Decides whether a row draws its own divider line: only when the row after it is neither
        // a header nor past the last data row, so no line appears above a header or below the
        // final row.
        int count = super.getCount();
        if (item.isThreadItem()) {
            // A thread row is followed by its child rows, so the check moves past them to the
            // thread's last row.
            position += item.getChildIds().length;
        }
        boolean isHeaderPosition = !"idx_not_header".equals(getHeaderForPosition(position + 1));
        int currentPositionPlusOne = toDataPosition(position) + 1;
        boolean isLastItem = count == currentPositionPlusOne;
        return !(isHeaderPosition || isLastItem);
    }

    /**
     * Used to verify if a position is within the range of it's header
     */
    private boolean isInHeaderRange(String id, int position) {
        // The id passed in is compared with header texts, so a row counts as in range only when an
        // entry with exactly that text exists.
        HeaderMetaData metaData = mMetaDataMap.get(id);
        return metaData != null && metaData.containsPosition(position);
    }

    @Override
    public boolean isSelectable(int position, long id) {
        // Selection is decided by the wrapped adapter on the data position.
        return super.isSelectable(toDataPosition(position), id);
    }

    private String getWeeksAgoHeader(Resources resources, int category) {

        // Categories 7, 8 and 9 stand for one, two and three weeks ago; the count is used both to
        // pick the plural form and as the format argument.
        int plural = -1;
        switch (category) {
        case 7:
            plural = 1;
            break;
        case 8:
            plural = 2;
            break;
        case 9:
            plural = 3;
            break;
        default:
            break;
        }
        return resources.getQuantityString(R.plurals.email_header_weeks_ago, plural, plural);
    }
    private void addHeader(int offset, int type) {
        // The offset is a data position; adding the headers already placed turns it into a list
        // position, which holds only while headers are added in ascending order.
        mHeaders.put(mHeaderCount + offset, getHeaderText(type));
        mHeaderCount++;
    }

    private void addScheduledHeader(int offset, int type) {
        // Same placement as addHeader, but with the schedule texts.
        mHeaders.put(mHeaderCount + offset, getScheduledHeaderText(type));
        mHeaderCount++;
    }

    private void computeHeaderMetaData(int count) {
        // Copies the ascending header positions into an array and their texts onto a stack, so the
        // loop below can walk from the last header to the first while popping the matching text.
        int[] indexes = new int[mHeaderCount];
        Stack<String> headerStack = new Stack<String>();
        int i = 0;
        for (Map.Entry<Integer, String> e : mHeaders.entrySet()) {
            indexes[i] = e.getKey();
            headerStack.add(e.getValue());
            i++;
        }
        while (i-- > 0) {
            String header = headerStack.pop();
            HeaderMetaData metaData = mMetaDataMap.get(header);
            if (metaData == null) {
                metaData = new HeaderMetaData();
                mMetaDataMap.put(header, metaData);
            }
            // count starts as the data row count and then shrinks to the previous header's
            // dataStart, so headerSize is the rows from this header's first row to the next
            // header. With 5 rows and headers at list 0 and 3: the header at 3 has dataStart 2 and
            // size 3, then count becomes 2, and the header at 0 has dataStart 0 and size 2.
            int headerSize = count - indexes[i] + i;
            // Rows in the first row's category; whatever remains under this header is stored as
            // its tail.
            int itemCount = findPositionIndex(indexes[i] - i, count);
            metaData.setCount(itemCount);
            metaData.setStart(indexes[i]);
            metaData.setDataStart(indexes[i] - i);
            metaData.setTail(headerSize - itemCount);
            count -= headerSize;
        }
    }

    private boolean hasHeaderAt(int position) {
        // Checks the list position one data slot before the next header would go, which is where
        // the last header sits when its category turned out to have no rows.
        return mHeaders.containsKey(mHeaderCount + position);
    }

    private void removeHeaderAt(int position) {
        // Uses the count before decrementing, matching the key hasHeaderAt just found.
        mHeaders.remove(mHeaderCount + position);
        mHeaderCount--;
    }

    /**
     * Returns the header text of a category.
     */
    private String getHeaderText(int category) {
        // Categories 0 to 11 are date buckets, 20 and 21 read state, 40 to 46 size bands, 50 to 52
        // priority, 60 to 62 attachment kinds, and 100 and 101 search result sources.
        Resources resources = mContext.getResources();
        int stringId;
        switch (category) {
            case 0:
                stringId = R.string.email_header_today;
                break;
            case 1:
                stringId = R.string.email_header_yesterday;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return getWeekdayHeader(resources, category);
            case 7:
            case 8:
            case 9:
                return getWeeksAgoHeader(resources, category);
            case 10:
                stringId = R.string.email_header_one_month_ago;
                break;
            case 11:
                stringId = R.string.email_header_older;
                break;
            case 20:
                stringId = R.string.email_strings_ics_unread_small_header_txt;
                break;
            case 21:
                stringId = R.string.email_strings_ics_read_small_header_txt;
                break;
            case 40:
                stringId = R.string.eas_email_header_more_than_5m;
                break;
            case 41:
                stringId = R.string.eas_email_header_less_than_5m;
                break;
            case 42:
                stringId = R.string.eas_email_header_less_than_1m;
                break;
            case 43:
                stringId = R.string.eas_email_header_less_than_500k;
                break;
            case 44:
                stringId = R.string.eas_email_header_less_than_100k;
                break;
            case 45:
                stringId = R.string.eas_email_header_less_than_25k;
                break;
            case 46:
                stringId = R.string.eas_email_header_less_than_10k;
                break;
            case 50:
                stringId = R.string.eas_email_priority_high_txt;
                break;
            case 51:
                stringId = R.string.eas_email_priority_normal_txt;
                break;
            case 52:
                stringId = R.string.eas_email_priority_low_txt;
                break;
            case 60:
                stringId = R.string.eas_email_header_attachments;
                break;
            case 61:
                stringId = R.string.email_header_inline_only_attachments;
                break;
            case 62:
                stringId = R.string.eas_email_header_no_attachments;
                break;
            case 100:
                stringId = R.string.email_search_local_results;
                break;
            case 101:
                stringId = R.string.email_search_server_results;
                break;
            default:
                // Any other category, including -1, gets an empty text; buildSectionIndex files
                // such headers under a space.
                return "";
        }
        return resources.getString(stringId);
    }

    /**
     * Returns the header text of a schedule category.
     */
    private String getScheduledHeaderText(int category) {
        Resources resources = mContext.getResources();
        int stringId;
        switch (category) {
            // Categories 102 to 105 have their own texts; everything else, 106 included, is shown
            // as later.
            case 102:
                stringId = R.string.email_header_scheduled_today;
                break;
            case 103:
                stringId = R.string.email_header_scheduled_tomorrow;
                break;
            case 104:
                stringId = R.string.email_header_scheduled_this_week;
                break;
            case 105:
                stringId = R.string.email_header_scheduled_next_week;
                break;
            default:
                stringId = R.string.email_header_scheduled_later;
                break;
        }
        return resources.getString(stringId);
    }

    private boolean isItemVisible(int position) {
        // Rows under the header whose text matches the running animation id are shown only if the
        // animation handler counts them as part of the animation; all other rows are visible.
        if (isInHeaderRange(mAnimationHandler.getAnimationId(), position)) {
            return mAnimationHandler.isPartOfAnimation(mAnimationHandler.getAnimationId()
                    , position);
        }
        return true;
    }

    private int toDataPosition(int position) {
        // Counts the headers placed before the position. With headers at 0 and 3, position 4 maps
        // to data row 2; a header position maps to the data row just after it, so position 3 also
        // gives 2.
        int ofsset = 0;
        for (Map.Entry<Integer, String> header : mHeaders.entrySet()) {
            if ((header.getKey() >= 0) && (header.getKey() < position)) {
                ofsset++;
            }
        }
        return position - ofsset;
    }

    private void resetHeaders() {
        // Clears headers and metadata together, since the metadata is keyed by header text and the
        // counts must match mHeaders.
        mHeaders.clear();
        mHeaderCount = 0;
        mMetaDataMap.clear();
        // A new calendar holder per reset, unless the shared one is set.
        mCalendarHolder = getCalendarHolder();
    }

    private void buildSenderHeaders() {
        // Adds a header wherever the group key differs from the previous row's; it compares
        // neighbours only, so equal keys that are not adjacent get separate headers.
        Cursor cursor = getCursor();
        int cursorCount = cursor.getCount();
        synchronized (cursor) {
            String currentHeader = null;
            for (int i = 0; i < cursorCount; i++) {
                cursor.moveToPosition(i);
                String newHeader = getGroupKey(cursor);
                // Keys differing only in letter case share a header.
                if (currentHeader == null || !currentHeader.equalsIgnoreCase(newHeader)) {
                    // mHeaders.size() is the number of headers already placed before row i, so the
                    // key is the list position. Keys a, a, b put headers at 0 and 3: H, a, a, H,
                    // b.
                    mHeaders.put(mHeaders.size() + i, newHeader);
                    currentHeader = newHeader;
                }
            }
        }
        mHeaderCount = mHeaders.size();
    }

    private void buildThreadHeaders() {
        // The thread sizes are keyed by cursor position, read in ascending order; each thread
        // takes the date category of the row at its key, and a header is added whenever that
        // category changes.
        ThreadCursor cursor = (ThreadCursor) getCursor();
        synchronized (cursor) {
            SparseIntArray threadSizes = cursor.getThreadSizes();
            int currentHeader = -1;
            for (int i = 0; i < threadSizes.size(); i++) {
                int index = threadSizes.keyAt(i);
                cursor.moveToPosition(index);
                int newHeader = getDateCategory(cursor);
                if (currentHeader != newHeader) {
                    // Adding the headers already placed to the cursor index gives the list
                    // position, as in buildSenderHeaders.
                    mHeaders.put(mHeaders.size() + index, getHeaderText(newHeader));
                    currentHeader = newHeader;
                }
            }
        }
        mHeaderCount = mHeaders.size();
    }

    private void buildDateHeaders() {
        // The first row's category always gets a header at list position 0; each higher category
        // is then searched for up to the sort's last category.
        Cursor cursor = getCursor();
        int tempHeader;
        synchronized (cursor) {
            cursor.moveToPosition(0);
            tempHeader = getCategory(cursor);
        }

        int header = tempHeader;
        int finalHeader;

        addHeader(0, header);

        // With search text the rows are categorised by result source, so the walk stops at the
        // server results category.
        if (TextUtils.isEmpty(mSearchText)) {
            finalHeader = categoryForSort(mMessageListContext.getSortType());
        } else {
            finalHeader = 101;
        }
        // header and hourCounter both grow by one each pass and stay equal; the loop ends when
        // they reach finalHeader.
        int hourCounter = header;
        while (header != finalHeader) {
            hourCounter++;
            // Searching from 0 gives the first row whose category is at least hourCounter, so an
            // empty category lands on the same row as the next category.
            int position = findPositionIndex(hourCounter, 0, cursor.getCount());

            // No row has this category or any higher one, so the category is skipped without a
            // header.
            if (position < 0 || position >= cursor.getCount()) {
                header++;
                continue;
            }
            // The previous header sits directly before this row only when its category had no
            // rows; it is replaced so that empty categories leave no header.
            if (hasHeaderAt(position - 1)) {
                removeHeaderAt(position - 1);
            }
            addHeader(position, hourCounter);
            header++;
        }
        // Resynchronises the count with the map after the additions and removals.
        mHeaderCount = mHeaders.size();
    }

    private void buildScheduledHeaders() {
        // Same walk as buildDateHeaders, over the schedule categories 102 to 106 with their own
        // texts.
        Cursor cursor = getCursor();
        int tempHeader;
        synchronized (cursor) {
            cursor.moveToPosition(0);
            tempHeader = getCategory(cursor);
        }

        int header = tempHeader;
        int finalHeader;

        addScheduledHeader(0, header);

        if (TextUtils.isEmpty(mSearchText)) {
            finalHeader = categoryForSort(mMessageListContext.getSortType());
        } else {
            finalHeader = 101;
        }
        int hourCounter = header;
        while (header != finalHeader) {
            hourCounter++;
            int position = findPositionIndex(hourCounter, 0, cursor.getCount());

            if (position < 0 || position >= cursor.getCount()) {
                header++;
                continue;
            }
            if (hasHeaderAt(position - 1)) {
                removeHeaderAt(position - 1);
            }
            addScheduledHeader(position, hourCounter);
            header++;
        }
        mHeaderCount = mHeaders.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Have to disable all items since one of the type is DIVIDER
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Header rows and rows hidden by the animation are disabled; only visible data rows ask
        // the wrapped adapter.
        final String header = getHeaderForPosition(position);
        return "idx_not_header".equals(header)
                && isItemVisible(position) ? super.isEnabled(toDataPosition(position)) : false;
    }

    @Override
    public int getCount() {
        // An empty data set drops any stale headers, so no header rows are counted without
        // messages.
        if (super.getCount() == 0) {
            resetHeaders();
        }
        return super.getCount() + mHeaderCount;
    }

    @Override
    public Object getItem(int position) {
        // Headers have no backing item, so null is returned for them.
        String headerItem = getHeaderForPosition(position);
        position = toDataPosition(position);
        if ("idx_not_header".equals(headerItem)) {
            return super.getItem(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        String headerItem = getHeaderForPosition(position);
        if ("idx_not_header".equals(headerItem)) {
            return super.getItemId(toDataPosition(position));
        } else {
            // Header rows get an id derived from their list position, so each header row has a
            // different id.
            return position + 0x10000000;
        }
    }

    /**
     * View type for rows hidden by the animation; header rows use type 0.
     */
    private static final int INVISIBLE = 2;

    @Override
    public int getItemViewType(int position) {
        // Header rows report type 0 and hidden rows INVISIBLE; only visible data rows ask the
        // wrapped adapter.
        final String item = getHeaderForPosition(position);
        if ("idx_not_header".equals(item)) {
            if (isItemVisible(position)) {
                return super.getItemViewType(toDataPosition(position));
            } else {
                return INVISIBLE;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getHeaderForPosition(position);
        View view;

        // A header position gets a divider holding its text, while a data position goes to the
        // wrapped adapter with the converted position.
        if (!"idx_not_header".equals(item)) {
            view = obtainDividerView(convertView, parent);
            setHeaderText(view, item);
        } else {
            if (isItemVisible(position)) {
                view = super.getView(toDataPosition(position), convertView, parent);
                // Rows under the animated header are registered with the animation handler as they
                // are bound.
                if (isInHeaderRange(mAnimationHandler.getAnimationId(), position)
                        && view instanceof MessageListItem) {
                    mAnimationHandler.addAnimationItem((MessageListItem) view, position);
                }
                if (view instanceof MessageListItem) {
                    MessageListItem item1 = (MessageListItem) view;
                    // Set on every bind, as a recycled row may carry a value from another
                    // position.
                    item1.showDivider = shouldShowSectionHeader(item1, position);
                }
                // Converts 2 dp to pixels with the display density before setting the elevation.
                float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2
                        , parent.getContext().getResources().getDisplayMetrics());
                view.setElevation(elevation);
            } else {
                // A hidden row gets an empty placeholder view instead of a message row.
                view = new View(mContext);
            }
        }

        return view;
    }

    public String getHeaderForPosition(int position) {
        // The sentinel "idx_not_header" is returned for data rows, for negative positions and when
        // no headers exist; callers compare against it rather than checking for null.
        String item = "idx_not_header";

        if (position >= 0 && mHeaders != null && mHeaders.size() != 0) {
            for (Map.Entry<Integer, String> e : mHeaders.entrySet()) {
                if (position == e.getKey()) {
                    item = e.getValue();
                    break;
                }
            }
        }
        return item;
    }

    @Override
    public int getPositionForSection(int section) {

        // Section number n maps to the nth key in insertion order; with no sections it returns 0,
        // and past the last one it returns getCount().
        Object[] sections = mSectionMap.keySet().toArray();
        if (sections.length == 0) {
            return 0;
        } else if (section < sections.length) {
            return ((Integer) sections[section]).intValue();
        } else {
            return getCount();
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Counts the section starts at or before the position and subtracts one, so a position
        // before the first start gives -1.
        int index = -1;
        for (Integer sectionStart : mSectionMap.keySet()) {
            if (position >= sectionStart) {
                index++;
            }
        }
        return index;
    }

    @Override
    public Object[] getSections() {
        // The array from the last rebuildSections; the letter index added in onChanged fills
        // mSectionMap but does not replace this array.
        return mSections;
    }

    @Override
    public String getSectionTitle(int section, int[] startEndPair) {
        // The section argument is treated as a list position: start is the header at it or the
        // nearest header before it.
        Integer startPosition;
        if (mHeaders.containsKey(section)) {
            startPosition = section;
        } else {
            startPosition = mHeaders.lowerKey(section); 
        }

        // End is the next header after the position; -1 marks a missing start or end.
        Integer endPosition = mHeaders.higherKey(section);
        if (endPosition == null) {
            endPosition = -1;
        }
        if (startPosition == null) {
            startPosition = -1;
        }
        startEndPair[0] = startPosition;
        startEndPair[1] = endPosition;
        // Returns the text only if a header sits exactly at the position, otherwise the sentinel.
        return getHeaderForPosition(section);
    }

    /**
     * Delegating code
     */
    @Override
    public void onPositionSelected(int id) {
        // Selection is ignored while an animation runs, since the rows on screen may not match the
        // adapter yet.
        if (mAnimationHandler.isAnimating()) {
            return;
        } else {
            // Selecting the header's list position passes the first data row of that header to the
            // wrapped adapter.
            super.onPositionSelected(toDataPosition(id));
        }
        notifyDataSetChanged();
    }


    /**
     * Delegating code
     */
    @Override
    public void clearChecked() {
        super.clearChecked();
        notifyDataSetChanged();
    }

    /**
     * Delegating code
     */
    @Override
    public void toggleChecked(MessageListItem view) {
        // Reuses onItemBound so the toggle also redraws the list.
        super.toggleChecked(view);
        onItemBound(view);
    }

    /**
     * Delegating code
     */
    @Override
    public void onItemBound(MessageListItem item) {
        // Redraws every row after each bind, so checked states and dividers stay current.
        super.onItemBound(item);
        notifyDataSetChanged();
    }

    /**
     * A row's check box changed: the rows are drawn again with their checked state.
     */
    public void onCheckboxClicked(MessageListItem item) {
        notifyDataSetChanged();
    }

    @Override
    public void restoreCheckedState(Bundle savedState) {
        // The restored checked rows only appear after the list is redrawn.
        super.restoreCheckedState(savedState);
        notifyDataSetChanged();
    }

    /**
     * Compile a full copy of the header list and header meta data list
     */
    void rebuildHeaders() {

        // The headers are rebuilt from nothing; an absent or empty cursor leaves none.
        resetHeaders();
        Cursor cursor = getCursor();

        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        // Text sorts group by comparing neighbouring keys, threads by each thread's date,
        // schedules by schedule bucket, and every other sort by a binary search for each category.
        switch (mMessageListContext.getSortType()) {
            case SORT_BY_SENDER:
            case SORT_BY_RECIPIENT:
            case SORT_BY_SUBJECT:
                buildSenderHeaders();
                break;
            case SORT_BY_THREAD:
                buildThreadHeaders();
                break;
            case SORT_BY_SCHEDULE:
                buildScheduledHeaders();
                break;
            default:
                buildDateHeaders();
                break;
        }
        // The sections are derived from mHeaders, so they must follow the builder; the metadata
        // then uses the final header positions and the data row count.
        rebuildSections();

        //Category sort and compile meta data
        computeHeaderMetaData(cursor.getCount());
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Flagged before handing the cursor over, so the next onChanged rebuilds from it.
        mNeedsRebuild = true;
        return super.swapCursor(cursor);
    }

    private void rebuildSections() {
        // For sort codes 3 and 12 the sections are first letters of the header texts; for any
        // other sort each header is its own section.
        mSectionMap.clear();
        int sortType = MailListSortUtility.getSortTypeCode(mMessageListContext.getSortType());
        if (sortType != 3
                && sortType != 12) {
            for (Map.Entry<Integer, String> e : mHeaders.entrySet()) {
                mSectionMap.put(e.getKey(), e.getValue());
            }
        } else {
            buildSectionIndex();
        }
        // The label array is taken once all sections are in place.
        mSections = mSectionMap.values().toArray();
    }

    @SuppressLint("DefaultLocale")
    protected void buildSectionIndex() {
        // Starts with a character no header text begins with, so the first header always opens a
        // section.
        char compName = '\0';
        for (Map.Entry<Integer, String> e : mHeaders.entrySet()) {
            char name = ' ';
            // An empty header text is filed under a space.
            if (!e.getValue().isEmpty()) {
                name = e.getValue().charAt(0);
            }
            // Compares with the previous first letter before upper-casing, so letters that differ
            // only in case open separate sections, both labelled in upper case.
            if (name != compName) {
                mSectionMap.put(e.getKey(), String.valueOf(name).toUpperCase());
                compName = name;
            }
        }
    }

    protected String getGroupKey(Cursor cursor) {
        String hashString = "idx_not_header"; // Deactivate header creation for
                                              // this item

        switch (mMessageListContext.getSortType()) {
            case SORT_BY_SUBJECT:
                hashString = getSubjectKey(cursor);
                break;
            case SORT_BY_SENDER:
            case SORT_BY_RECIPIENT:
                hashString = getSenderKey(cursor);
                break;
            default:
                break;
        }

        return hashString;
    }

    /**
     * Find out the category for the datatype inside the cursor
     */
    protected int getCategory(Cursor cursor) {

        // With search text, column 12 selects the result source: 1 gives 100 and 2 gives 101, and
        // any other value gives -1.
        if (!TextUtils.isEmpty(mSearchText)) {
            int searchResultType = cursor.getInt(12);
            switch (searchResultType) {
                case 1:
                    return 100;
                case 2:
                    return 101;
                default:
                    return -1;
            }
        }
        int returnCategory = -1;
        // Sorts with no numeric category, such as sender or subject, give -1.
        switch (mMessageListContext.getSortType()) {
            case SORT_BY_UNREAD:
                returnCategory = getReadCategory(cursor);
                break;
            case SORT_BY_DATE:
                returnCategory = getDateCategory(cursor);
                break;
            case SORT_BY_SIZE:
                returnCategory = getSizeCategory(cursor);
                break;
            case SORT_BY_PRIORITY:
                returnCategory = getPriorityCategory(cursor);
                break;
            case SORT_BY_ATTACHMENTS:
                returnCategory = getAttachmentCategory(cursor);
                break;
            case SORT_BY_SCHEDULE:
                returnCategory = getScheduleCategory(cursor);
                break;
            default:
                returnCategory = -1;
                break;
        }
        return returnCategory;

    }

    protected String getSenderKey(Cursor cursor) {
        // Column 3 is the sender key; null becomes the empty string so that the comparison in
        // buildSenderHeaders works.
        String sender = cursor.getString(3);
        return sender == null ? "" : sender;
    }

    protected String getSubjectKey(Cursor cursor) {
        // Column 12 is the subject key; null becomes the empty string.
        String subj = cursor.getString(12);
        return subj == null ? "" : subj;
    }


    protected int getAttachmentCategory(Cursor cursor) {

        int returnCategory = -1;
        // Rows whose column 9 flags have bit 0x20000000 set get 60; otherwise a non-zero column 8
        // gives 61, and all other rows 62.
        long flags = cursor.getLong(9);
        boolean hasAttachments = ((flags & 0x20000000L) != 0);
        if (hasAttachments) {
            returnCategory = 60;
        } else if (cursor.getInt(8) != 0) {
            returnCategory = 61;
        } else {
            returnCategory = 62;
        }
        return returnCategory;
    }

    protected int getPriorityCategory(Cursor cursor) {
        // Column 11 value 2 gives 50, 1 gives 51 and 0 gives 52; any other value is logged and
        // gives -1.
        int priority = cursor.getInt(11);
        int returnCategory = -1;
        switch (priority) {
            case 2:
                returnCategory = 50;
                break;
            case 1:
                returnCategory = 51;
                break;
            case 0:
                returnCategory = 52;
                break;
            default:
                Elog.info(MessagesAdapterWithHeaders.class, "error: getPriorityCategory() is wrong: " + priority);
                break;
        }
        return returnCategory;
    }

    protected int getSizeCategory(Cursor cursor) {
        // Thresholds are powers of 1024: under 10 KiB gives 46, 25 KiB 45, 100 KiB 44, 500 KiB 43,
        // 1 MiB 42, 5 MiB 41, larger 40. A size of 30000 bytes gives 44.
        long compSize = cursor.getLong(13);
        if (compSize < 10240L) {
            return 46;
        } else if (compSize < 25600L) {
            return 45;
        } else if (compSize < 102400L) {
            return 44;
        } else if (compSize < 512000L) {
            return 43;
        } else if (compSize < 1048576L) {
            return 42;
        } else if (compSize < 5242880L) {
            return 41;
        } else {
            return 40;
        }
    }
    protected int getDateCategory(Cursor cursor) {
        // The column read is the one numbered by the sort type code.
        int baseTime = MailListSortUtility.getSortTypeCode(mMessageListContext.getSortType());
        long compareTime = cursor.getLong(baseTime);

        // Buckets 0 to 10 map to the same category; any other bucket becomes 11, the last date
        // category.
        switch (mCalendarHolder.bucketIndex(compareTime)) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
            return 4;
        case 5:
            return 5;
        case 6:
            return 6;
        case 7:
            return 7;
        case 8:
            return 8;
        case 9:
            return 9;
        case 10:
            return 10;
        default:
            return 11;
        }
    }
    protected int getScheduleCategory(Cursor cursor) {
        // Column 18 holds the scheduled time; types other than the four listed give 106.
        long compareTime = cursor.getLong(18);
        MessageListScheduledHeader.Type type =
                MessageListScheduledHeader.getTypeForTime(compareTime);
        switch (type) {
        case TODAY:
            return 102;
        case TOMORROW:
            return 103;
        case THIS_WEEK:
            return 104;
        case NEXT_WEEK:
            return 105;
        default:
            return 106;
        }
    }

    protected CalendarHolder getCalendarHolder() {
        // Returns the shared holder whenever it is set, so all adapters bucket dates with the same
        // one.
        if (sharedCalendarHolder != null) {
            return sharedCalendarHolder;
        }
        return new CalendarHolder();
    }

    protected int getReadCategory(Cursor cursor) {
        // Column 6 value 0 gives 20 and 1 gives 21; any other value is logged and gives -1.
        int readStatus = cursor.getInt(6);
        int returnCategory = -1;
        switch (readStatus) {
            case 0:
                returnCategory = 20;
                break;
            case 1:
                returnCategory = 21;
                break;
            default:
                Elog.info(MessagesAdapterWithHeaders.class, "error: getReadCategory() is wrong: " + readStatus);
                break;
        }
        return returnCategory;
    }

    @Override
    protected Bundle createStateBundle() {
        // The saved state holds only the checked rows; headers are rebuilt from the cursor.
        Bundle bundle = new Bundle();
        saveCheckedState(bundle);
        return bundle;
    }
}
