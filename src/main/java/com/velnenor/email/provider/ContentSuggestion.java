package com.velnenor.email.provider;

import android.content.ContentResolver;
import android.database.Cursor;

import com.velnenor.emailcommon.provider.EmailContent;

/**
 * Search suggestions taken from the mail itself: sender names and subjects that start with the
 * word typed.
 */
public class ContentSuggestion {
    public static Cursor querySuggestions(ContentResolver resolver, String word, long accountId,
            int limit) {
        String like = SearchContent.escapeLike(word == null ? "" : word) + "%";
        String account = Long.toString(accountId);
        return resolver.query(EmailContent.Message.CONTENT_URI,
                new String[] {"DISTINCT displayName AS suggestion"},
                "displayName LIKE ? ESCAPE '\\' AND (? = '1152921504606846976' OR accountKey = ?)",
                new String[] {like, account, account}, "displayName LIMIT " + limit);
    }
}
