package com.velnenor.generativeartwork.helper;

import java.util.Arrays;

/**
 * Simple class to store two characters that represent a symbol.
 */
public class OutputSymbols {

    /**
     * The array that should have length of two. Represents the two symbols. A
     * symbol is usually a letter, but could be anything that helps identifying
     * some data.
     *
     * By default the values are set to an empty character, ' ' space.
     */
    public char[] characters = new char[2];

    /**
     * Instantiate and fill the symbols with the empty character, ' ' space.
     */
    public OutputSymbols() {
        // Unused slots hold a space, which LanguageRules treats as ignorable and counts as blank.
        Arrays.fill(characters, ' ');
    }
}
