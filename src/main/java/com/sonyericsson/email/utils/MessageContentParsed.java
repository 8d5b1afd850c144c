package com.sonyericsson.email.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Parses the supplied message content into tokens
 * and the number of occurrences of each of these words. 
 */
public class MessageContentParsed implements Iterable<Multiset.Entry<String>> {
    
    private static final int MAX_SHORT_WORD_LENGTH = 2;
    /**
     * Matches words of at most MAX_SHORT_WORD_LENGTH non-space characters together with their
     * surrounding separators, so splitting on it drops short words. For example, "hi there" yields
     * only "there".
     */
    private static final String SHORT_WORD_PATTERN = 
        "(\\b|\\s+|\\W+)\\S{0," + MAX_SHORT_WORD_LENGTH + "}(\\s+|\\b|\\W+|\\z)";
    
    @VisibleForTesting
    Set<Multiset.Entry<String>> entries;
    
    
    /**
     * Private Constructor. Parses the supplied content string
     * into tokens and counts the number of occurrences of each of the tokens.
     * 
     * @param content to be parsed.
     */
    private MessageContentParsed(final String content) {
        Multiset<String> tokenCounter = splitWords(content);
        entries = getEntrySet(tokenCounter);
    }

    
    /**
     * Parses the supplied content string
     * into tokens and counts the number of occurrences of each of the tokens.
     * 
     * @param content to be parsed.
     */
    public static MessageContentParsed parse(final String content) {
        return new MessageContentParsed(content);
    }
    
    /**
     * Return set of tokens and their occurrences.
     * 
     * @param tokens a multi set of tokens and number of occurrences.
     * @return a set of word and number of occurrences.
     */
    private Set<Multiset.Entry<String>> getEntrySet(final Multiset<String> tokens) {
        return tokens.entrySet();
    }

    /**
     * Splits the supplied content to a multiset of separated words.
     * 
     * @param content to be split.
     * @return a multi set of separated words.
     */
    private Multiset<String> splitWords(final String content) {
        // Trimming and omitting empty strings removes the empty pieces left where short words or
        // separators were cut out.
        final Splitter split =
                Splitter.onPattern(SHORT_WORD_PATTERN).trimResults().omitEmptyStrings();
        // Lowercasing first makes counts ignore case. A null content throws NullPointerException.
        final Iterable<String> wordSet = split.split(content.toLowerCase(Locale.getDefault()));
        // Duplicate tokens are counted rather than stored twice. Entry iteration order is not
        // defined.
        return HashMultiset.create(wordSet);
    }
    

    @Override
    public Iterator<Multiset.Entry<String>> iterator() {
        return entries.iterator();
    }
    
}
