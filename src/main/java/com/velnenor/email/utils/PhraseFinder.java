package com.velnenor.email.utils;

import android.support.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helps finding one of several phrases in text. Allows to perform case insensitive search.
 * Performs exact phrase matching - does not support regex.
 */
public class PhraseFinder {

    private final Pattern pattern;

    /**
     * @param phrases phrases to match (plain text, not a regex).
     */
    public PhraseFinder(@NonNull String[] phrases) {
        // CASE_INSENSITIVE alone folds only ASCII; non-ASCII letters also need UNICODE_CASE in
        // flags.
        this(phrases, Pattern.CASE_INSENSITIVE);
    }

    /**
     * @param phrases phrases to match (plain text, not a regex).
     * @param flags flags to use while matching phrases.
     */
    public PhraseFinder(@NonNull String[] phrases, int flags) {
        StringBuilder patternText = new StringBuilder();

        for (int i = 0; i < phrases.length; ++i) {
            // Quoting makes regex metacharacters in a phrase match literally. Each phrase becomes
            // its own group joined by "|".
            patternText.append("(").append(Pattern.quote(phrases[i])).append(")");

            if (i + 1 < phrases.length) {
                patternText.append("|");
            }
        }

        // An empty phrases array, or any empty phrase, gives a pattern that matches the empty
        // string, so containsPhrase then returns true for every text.
        this.pattern = Pattern.compile(patternText.toString(), flags);
    }

    /**
     * Finds given phrases in a text.
     *
     * @param text text to search in.
     * @return true if at least one of phrases has been found, false otherwise.
     */
    public boolean containsPhrase(@NonNull String text) {
        Matcher matcher = pattern.matcher(text);

        // find() searches anywhere in the text, not the whole string, and stops at the first
        // match.
        return matcher.find();
    }
}
