/*
 * Checks the SQL selection that SearchContent.buildSearchQuery builds when a search runs inside a
 * message list filter. Every test goes through query(), which varies only the searched mailbox id
 * and the filter argument, and then looks for the filter's condition text in the result.
 */
package com.velnenor.email.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The message list filters are pseudo mailboxes -9 to -15; a search inside one narrows the
 * results to what the filter shows (SearchContent through FilterUtilities).
 */
@RunWith(RobolectricTestRunner.class)
public class FilterSearchSelectionTest {
    private static final String[] PROJECTION = {"_id"};

    /**
     * Builds a search of account 7 in mailbox searchedMailboxId. filterArg fills the last
     * argument: the to-me and cc-me filters get the address there, and the other filters get null.
     */
    private static String query(long searchedMailboxId, String filterArg) {
        // The order MessagesAdapter passes: text, searched mailbox, search mailbox, account, arg.
        return SearchContent.buildSearchQuery(PROJECTION, "all", new String[] {"hello",
                Long.toString(searchedMailboxId), "-1", "7", filterArg}, "", null);
    }

    @Test
    public void searchInFilterAppliesThatFiltersCondition() {
        String unread = query(-12L, null);
        assertTrue(unread, unread.contains("flagRead=0"));
        // The account restriction must stay next to the filter's own condition.
        assertTrue(unread, unread.contains("accountKey = 7"));
        assertTrue(query(-11L, null).contains("flagFavorite=1"));
        assertTrue(query(-13L, null).contains("flagAttachment=1"));
        assertTrue(query(-14L, null).contains("easFlagState>0"));
        assertTrue(query(-15L, null).contains("scheduleStatus>=2"));
    }

    @Test
    public void toMeAndCcMeFiltersMatchTheAccountAddress() {
        String toMe = query(-9L, "me@example.com");
        assertTrue(toMe, toMe.contains("toList LIKE '%me@example.com%'"));
        String ccMe = query(-10L, "me@example.com");
        assertTrue(ccMe, ccMe.contains("ccList LIKE '%me@example.com%'"));
    }

    @Test
    public void idsOutsideTheFilterRangeGetNoFilterCondition() {
        // -8 and -16 lie one step outside the filter range at each end. The test treats the
        // absence of flagLoaded IN as showing that no filter condition was added.
        for (long id : new long[] {-8L, -16L}) {
            String q = query(id, null);
            assertFalse(q, q.contains("flagLoaded IN"));
        }
    }
}
