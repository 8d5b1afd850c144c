package com.velnenor.email;

/**
 * Enum class to distinguish between sort options used in the application.
 * Each sort option has an id and three string ids used to display the sort option.
 */
public enum SortType {
    /** TYPE_DATE **/
    SORT_BY_DATE(1,R.string.eas_sort_by_date,
            R.string.email_tab_date_sort_state_txt,
            R.string.email_tab_date_sort_option_txt),

    /** TYPE_UNREAD **/
    SORT_BY_UNREAD(2,R.string.email_strings_ics_sort_read_unread_popup_list_txt,
            R.string.email_tab_unread_sort_state_txt,
            R.string.email_tab_unread_sort_option_txt),

    /** TYPE_SENDER **/
    SORT_BY_SENDER(42, R.string.eas_sort_by_sender,
            R.string.email_tab_sender_sort_state_txt,
            R.string.email_tab_sender_sort_option_txt),

    /** TYPE_SUBJECT **/
    SORT_BY_SUBJECT(5, R.string.eas_sort_by_subject,
            R.string.email_tab_subject_sort_state_txt,
            R.string.email_tab_subject_sort_option_txt),

    /** SORT_BY_PRIORITY **/
    SORT_BY_PRIORITY(6, R.string.eas_email_sort_by_priority_txt,
            R.string.email_tab_priority_sort_state_txt,
            R.string.email_tab_priority_sort_option_txt),

    /** SORT_BY_SIZE **/
    SORT_BY_SIZE(7, R.string.eas_sort_by_size,
            R.string.email_tab_size_sort_state_txt,
            R.string.email_tab_size_sort_option_txt),

    /** TYPE_RECIPIENT **/
    SORT_BY_RECIPIENT(8, R.string.eas_sort_by_recipient,
            R.string.email_tab_recipient_sort_state_txt,
            R.string.email_tab_recipient_sort_option_txt),

    /** TYPE_THREAD **/
    SORT_BY_THREAD(9, R.string.eas_sort_by_thread,
            R.string.eas_sort_by_thread,
            R.string.eas_sort_by_thread),

    /** TYPE_ATTACHMENTS **/
    SORT_BY_ATTACHMENTS(10, R.string.eas_sort_by_attachments,
            R.string.eas_sort_by_attachments,
            R.string.email_tab_attachments_sort_option_txt),

    /** TYPE_SCHEDULE **/
    SORT_BY_SCHEDULE(11, R.string.eas_sort_by_date,
            R.string.email_tab_date_sort_state_txt,
            R.string.email_tab_date_sort_option_txt);

    /**
     * Sort option id to differentiate between different sort options.
     */
    public final int id;

    /**
     * String id used when picking the sort option.
     */
    public final int pickSortResId;

    /**
     * String id used to describe the sort option, e.g. 'sorted by: Date'.
     */
    public final int sortTypeNameForTabletResId;

    /**
     * String id used to describe the sort option in the list displayed to the user.
     */
    public final int sortTypeNameForTabletListResId;

    /**
     * Constructs a new instance of the SortType enum.
     * @param id    Sort option identification for the sort option
     * @param pickSortResId String id used when picking the sort option.
     * @param sortTypeNameForTabletResId String id used to describe the sort option,
     *                 e.g. 'sorted by: Date'.
     * @param sortTypeNameForTabletListResId String id used to describe the sort option in the list
     *                 displayed to the user.
     */
    SortType(int id, int pickSortResId, int sortTypeNameForTabletResId,
            int sortTypeNameForTabletListResId) {
        this.id = id;
        this.pickSortResId = pickSortResId;
        this.sortTypeNameForTabletResId = sortTypeNameForTabletResId;
        this.sortTypeNameForTabletListResId = sortTypeNameForTabletListResId;
    }


    /**
     * Finds the sort option enum from an id.
     * @param id id of the searched sort option
     * @param defaultValue value is used if no sort option was found with the given id
     * @return SortType of given id, if not found returns defaultValue
     */
    public static SortType fromId(final int id, final SortType defaultValue) {
        // Linear scan of all values, returning the first match. An unknown id, such as a stored 0,
        // yields defaultValue.
        for (SortType t : values()) {
            if (id == t.id) {
                return t;
            }
        }
        return defaultValue;
    }
}
