package com.velnenor.generativeartwork.language;

import android.os.Build;

import com.velnenor.generativeartwork.gl.LetterStock;
import com.velnenor.generativeartwork.utils.Utils;

import java.lang.Character.UnicodeBlock;
import java.util.Locale;

/**
 * A set of rules that are applied to draw data so make correct decisions based
 * on the language of the given data
 */
public final class LanguageRules {

    /**
     * The {@link UnicodeBlock} for CJK strokes (CJK unified ideographs before
     * API level 19)
     */
    private static Character.UnicodeBlock CJK_STROKES;

    /**
     * The {@link UnicodeBlock} for ARABIC SUPPLEMENT (ARABIC before API level
     * 19)
     */
    private static final Character.UnicodeBlock ARABIC_SUPPLEMENT;
    static {
        // Before API 19 the substitutes are blocks that isCjk and isArabic already list, so those
        // two checks add no new match there.
        if (Build.VERSION.SDK_INT >= 19) {
            CJK_STROKES = Character.UnicodeBlock.forName("CJK_STROKES");
            ARABIC_SUPPLEMENT = Character.UnicodeBlock.forName("ARABIC_SUPPLEMENT");
        } else {
            CJK_STROKES = UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
            ARABIC_SUPPLEMENT = UnicodeBlock.ARABIC;
        }
    }

    /**
     * Compute the target rule that should be applied to the letters, based on
     * the first initial character and the sum of both initial characters.
     *
     * @param dd The drawable data to evaluate
     * @param length the number of available rules
     * @return a rule that should be applied to the letters
     */
    public static int computeRuleIndex(LanguageData dd, int length) {
        // The sum wraps as a char, e.g. 'A' (65) + 'B' (66) gives 131.
        return Utils.computeIndex(dd.initialCharacters[0], (char) (dd.initialCharacters[1] + dd.initialCharacters[0]), length);
    }

    /**
     * Check the characters for which we can fetch font letters and keep the
     * letters from which we can pick stock images.
     *
     * @param data the language data which to check
     */
    public static void applyRules(LanguageData data) {

        // Both fields are reset because applyRules is public and may run again on the same object.
        data.isLanguageAllowed = true;
        // Initialize the blank letter count to 0
        data.blankCount = 0;

        for (char ch : data.characters) {
            // is Language Allowed
            data.isLanguageAllowed = data.isLanguageAllowed && (isIgnorable(ch)
                    || Character.isDigit(ch) || Character.isLetter(ch)
                    && (isLatin(ch) || isCyrillic(ch) || isGreek(ch) || isArmenian(ch)
                    || isGeorgian(ch) || isTamil(ch) || isCjk(ch) || isArabic(ch)
                    || isHebrew(ch)));
        }

        if (data.isLanguageAllowed) {
            // For CJK, Hebrew and Arabic only the first character is kept
            if (isCjk(data.characters[0]) || isHebrew(data.characters[0])
                    || isArabic(data.characters[0])) {
                // For these scripts only the first character is drawn. Blanking the second makes
                // blankCount at least 1, which makes ArtisticLayer mix a font glyph with a stock
                // image.
                data.characters[1] = ' ';
            }

            for (int i = 0; i < data.characters.length; i++) {
                char ch = data.characters[i];

                // convert to uppercase
                if (isLatin(ch) || isCyrillic(ch) || isGreek(ch) || isArmenian(ch)) {
                    // Locale.US keeps the result independent of the device locale. Only the first
                    // char of the result is kept, e.g. 'ß' upper-cases to "SS" and becomes 'S'.
                    data.characters[i] = String.valueOf(ch).toUpperCase(Locale.US).charAt(0);
                }

                // look for input characters that are ignorable and convert them
                // to spaces
                if (isIgnorable(ch)) {
                    // The test uses the original ch, not the upper-cased value. Latin punctuation
                    // and U+2300 to U+2BFF become blanks.
                    data.characters[i] = ' ';
                }

                if (data.characters[i] == ' ') {
                    // Input spaces count here as well as those produced by the rules above.
                    data.blankCount++;
                }
            }
        } else {
            // language is not supported, set both symbols to blanks
            data.blankCount = data.characters.length;
            // Both slots become blanks, so blankCount is 2 and ArtisticLayer draws stock images
            // only.
            for (int i = 0; i < data.characters.length; i++) {
                data.characters[i] = ' ';
            }
        }
    }

    /**
     * Check whether the character is a Chinese/Japanese/Korean character or not
     * (Assumes that the input is not Korean hangul syllable)
     *
     * @param ch the character to inspect
     * @return true if the character is a non ideographic symbol, or Japanese
     *         symbol or hiragana or katakana or
     *         bopomofo or kanbun or bopomofo extended or CJK stroke or CJK
     *         related or CJK extension A or any of its subsets
     */
    private static boolean isCjk(char ch) {
        // The Hangul syllables block is not listed, so a precomposed Hangul syllable is not
        // treated as CJK.
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.CJK_RADICALS_SUPPLEMENT)
                || unicodeBlock.equals(UnicodeBlock.KANGXI_RADICALS)
                || unicodeBlock.equals(UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS)
                || unicodeBlock.equals(UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                || unicodeBlock.equals(UnicodeBlock.HIRAGANA)
                || unicodeBlock.equals(UnicodeBlock.KATAKANA)
                || unicodeBlock.equals(UnicodeBlock.BOPOMOFO)
                || unicodeBlock.equals(UnicodeBlock.HANGUL_COMPATIBILITY_JAMO)
                || unicodeBlock.equals(UnicodeBlock.HANGUL_JAMO)
                || unicodeBlock.equals(UnicodeBlock.KANBUN)
                || unicodeBlock.equals(UnicodeBlock.BOPOMOFO_EXTENDED)
                || unicodeBlock.equals(CJK_STROKES)
                || unicodeBlock.equals(UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS)
                || unicodeBlock.equals(UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS)
                || unicodeBlock.equals(UnicodeBlock.CJK_COMPATIBILITY)
                || unicodeBlock.equals(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                || unicodeBlock.equals(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                || unicodeBlock.equals(UnicodeBlock.YIJING_HEXAGRAM_SYMBOLS);
    }

    /**
     * Returns the index that should be used for determining the starting letter
     * to be used when morphing begins.
     *
     * @param dd the data for which to compute the first stock index
     * @return the index of the first stock image that shall be used to with the
     *         first character when the morphing starts
     */
    public static int getFirstStockIndex(LanguageData dd) {
        // Both raw characters pick the starting stock image among LetterStock.getCount() images.
        return Utils.computeIndex(dd.initialCharacters[0], dd.initialCharacters[1], LetterStock.getCount());
    }

    /**
     * Check whether the character can be a latin character (good for english,
     * german, etc...) or not.
     *
     * @param ch the character to inspect
     * @return true if the character is a latin unicode block
     */
    private static boolean isLatin(char ch) {
        // Only these four blocks count as Latin, so letters from other Latin blocks fail the
        // script test.
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.BASIC_LATIN)
                || unicodeBlock.equals(UnicodeBlock.LATIN_1_SUPPLEMENT)
                || unicodeBlock.equals(UnicodeBlock.LATIN_EXTENDED_A)
                || unicodeBlock.equals(UnicodeBlock.LATIN_EXTENDED_B);
    }

    /**
     * Returns the index that should be used for determining the ending letter
     * to be used when morphing should end
     *
     * @param dd the data for which to compute the second stock index
     * @return the index of the second stock image that shall be used when the
     *         morphing ends
     */
    public static int getSecondStockIndex(LanguageData dd) {
        // The roles differ from the first index: the second raw character comes first here, with
        // the wrapped sum of both.
        return Utils.computeIndex(dd.initialCharacters[1], (char) (dd.initialCharacters[1] + dd.initialCharacters[0]),
                LetterStock.getCount());
    }

    /**
     * Check whether the character can be a cyrillic character (good for
     * russian, ukrainian, etc...) or not.
     *
     * @param ch the character to inspect
     * @return true if the character is a cyrillic unicode block
     */
    private static boolean isCyrillic(char ch) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.CYRILLIC);
    }

    /**
     * Check whether the character can be a greek character or not.
     *
     * @param ch the character to inspect
     * @return true if the character is a greek unicode block
     */
    private static boolean isGreek(char ch) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.GREEK);
    }

    /**
     * Check whether the character can be a armenian character or not.
     *
     * @param ch the character to inspect
     * @return true if the character is an armenian unicode block
     */
    private static boolean isArmenian(char ch) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.ARMENIAN);
    }

    /**
     * Check whether the character can be a georgian character or not.
     *
     * @param ch the character to inspect
     * @return true if the character is a georgian unicode block
     */
    private static boolean isGeorgian(char ch) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.GEORGIAN);
    }

    /**
     * Check whether the character can be a hebrew character or not.
     *
     * @param ch the character to inspect
     * @return true if the character is a hebrew unicode block
     */
    private static boolean isHebrew(char ch) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.HEBREW);
    }

    /**
     * Check whether the character can be a tamil character or not.
     *
     * @param ch the character to inspect
     * @return true if the character is a tamil unicode block
     */
    private static boolean isTamil(char ch) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.TAMIL);
    }

    /**
     * Check whether the character can be a arabic character or not.
     *
     * @param ch the character to inspect
     * @return true if the character is a arabic unicode block
     */
    private static boolean isArabic(char ch) {
        UnicodeBlock unicodeBlock = UnicodeBlock.of(ch);
        return unicodeBlock.equals(UnicodeBlock.ARABIC)
                || unicodeBlock.equals(ARABIC_SUPPLEMENT)
                || unicodeBlock.equals(UnicodeBlock.ARABIC_PRESENTATION_FORMS_A)
                || unicodeBlock.equals(UnicodeBlock.ARABIC_PRESENTATION_FORMS_B);
    }

    /**
     * Check whether the character can be safely replaced with a space
     *
     * @param ch the character to inspect
     * @return true if the character is a latin non letter or digit, or lies
     *         between U+2300 and U+2BFF
     */
    private static boolean isIgnorable(char ch) {
        // Reads as (non-alphanumeric and Latin) or (U+2300 to U+2BFF inclusive). So ' ' and '-'
        // are ignorable, and so is U+2605.
        return !Character.isLetterOrDigit(ch) && isLatin(ch) || ch > 0x22ff && ch < 0x2c00;
    }
}
