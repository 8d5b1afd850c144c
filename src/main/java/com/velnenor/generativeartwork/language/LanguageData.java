package com.velnenor.generativeartwork.language;

/**
 * Represents the data on the language of the current output.
 */
public class LanguageData {

    /**
     * The two characters after the language rules have been applied.
     * Characters that cannot be drawn with the font are blanked (set to " "),
     * and some scripts are converted to upper case.
     */
    public final char[] characters;
    /**
     * The two characters as they were given, before the rules were applied.
     */
    public final char[] initialCharacters;
    /**
     * If the language is not supported it will be set to false. If it is
     * supported it will be set to true.
     */
    public boolean isLanguageAllowed = true;

    /**
     * The number of characters that are blank (" ") after the rules were
     * applied.
     */
    public int blankCount = 0;

    /**
     * Instantiate a new object with a give set of characters
     *
     * @param character1 first character
     * @param character2 second character
     */
    public LanguageData(char character1, char character2) {
        characters = new char[2];
        initialCharacters = new char[2];

        characters[0] = character1;
        characters[1] = character2;
        // The raw input is copied before applyRules changes characters. Stock and colour indices
        // are computed from initialCharacters, so they follow the input, not the blanked or
        // upper-cased result.
        System.arraycopy(characters, 0, initialCharacters, 0, characters.length);
        // after creating the language date we apply the rules
        LanguageRules.applyRules(this);
    }

    @Override
    public String toString() {
        return "CharacterData [mCharacter1=" + characters[0] + ", mCharacter2="
                + characters[1] + ", isLanguageAllowed=" + isLanguageAllowed + "]";
    }
}
