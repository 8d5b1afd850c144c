package com.velnenor.generativeartwork.helper;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Helper class to retrieve symbols from certain data.
 */
public class SymbolsUtils {

    /**
     * Get the characters describing some phone number. If it is not valid
     * phone number, an empty symbols container will be returned.
     *
     * @param phoneNumber The phone number as a valid {@link CharSequence}.
     * @return {@link OutputSymbols} object whose
     *         {@link OutputSymbols#characters} hold the first two digits of
     *         the normalized phone number.
     */
    public static OutputSymbols getPhoneSymbols(String phoneNumber) {
        // Returned as is, two spaces, when normalizing leaves nothing.
        OutputSymbols dd = new OutputSymbols();

        // Separators are dropped first, e.g. "+46 70-123" becomes "+4670123" and yields '4','6'.
        phoneNumber = normalizeNumber(phoneNumber);
        if (TextUtils.isEmpty(phoneNumber)) {
            return dd;
        }

        // if starting with '+' get to next character
        if (phoneNumber.charAt(0) == '+') {
            // The '+' is skipped so both symbols are digits. A lone "+" leaves an empty string
            // here, so nothing is copied and both slots stay blank.
            phoneNumber = phoneNumber.substring(1);
        }

        // At most two characters are copied; a one-digit number fills only the first slot and
        // leaves the second a space.
        int length = phoneNumber.length() > 2 ? 2 : phoneNumber.length();
        phoneNumber.getChars(0, length, dd.characters, 0);
        return dd;
    }

    /**
     * Get the first two initials of the name. If the contact doesn't have name
     * specified this method will get the symbols of the phone number, and if
     * there is no phone number either, the symbols of the email address.
     *
     * @param name The contact name.
     * @param phoneNumber The phone number
     * @param email The email address
     * @return {@link OutputSymbols} object that contains the symbols of the
     *         name, or of the phone number if there is no name, or of the
     *         email address if there is neither name nor phone number.
     */
    public static OutputSymbols getSymbols(String name, String phoneNumber,
            String email) {
        OutputSymbols dd = new OutputSymbols();
        // Priority is name, then phone, then email; a non-empty name wins even if it produces only
        // blanks.
        if (!TextUtils.isEmpty(name)) {
            dd = getNameSymbols(name);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            dd = getPhoneSymbols(phoneNumber);
        } else if (!TextUtils.isEmpty(email)) {
            dd = getEmailSymbols(email);
        }
        return dd;
    }

    /**
     * Get the first two initials of the name. If the contact has just one part
     * in the name it will take two characters of that part instead. If the
     * name looks like a phone number, the phone number symbols are used.
     *
     * @param name The contact name.
     * @return {@link OutputSymbols} object that contains the first character of
     *         the first and the second name, or the first and second characters
     *         of the first name (if no second entry is available).
     */
    public static OutputSymbols getNameSymbols(String name) {
        OutputSymbols dd = new OutputSymbols();
        if (TextUtils.isEmpty(name)) {
            return dd;
        }

        // A name that parses as a phone number, e.g. a contact saved only as digits, gets digit
        // symbols instead of initials.
        if (PhoneNumberUtils.isGlobalPhoneNumber(name)) {
            return getPhoneSymbols(name);
        } else {
            // split by whitespace character and then take first characters of
            // the first two parts if they exist
            String[] parts = name.replaceAll("\\s+", " ")
                    .split(" ");
            // A single word, e.g. "Anna", gives 'A','n' from the raw name. Trailing whitespace
            // yields no extra part, so "A " lands here as 'A',' '.
            if (parts.length < 2) {
                int length = name.length() > 2 ? 2 : name.length();
                name.getChars(0, length, dd.characters, 0);
                return dd;
            }

            // Two or more parts, e.g. "John Ronald Smith", give 'J','R'; later parts are ignored.
            int numChars = 2 > parts.length ? parts.length : 2;
            for (int i = 0; i < numChars; i++) {
                // Leading whitespace produces an empty first part, so that slot becomes a blank.
                if (!TextUtils.isEmpty(parts[i])) {
                    dd.characters[i] = parts[i].charAt(0);
                } else {
                    dd.characters[i] = ' ';
                }
            }
        }

        return dd;
    }

    /**
     * Get the first two characters of the email address. If the email is not
     * specified it will return an empty characters. The characters (.) and (@)
     * are skipped.
     *
     * @param email The email address as a character sequence.
     * @return {@link OutputSymbols} object that contains the first two
     *         characters of the email address that are neither (.) nor (@).
     */
    public static OutputSymbols getEmailSymbols(String email) {
        OutputSymbols dd = new OutputSymbols();
        if (TextUtils.isEmpty(email)) {
            return dd;
        }

        int index = 0;
        // Stops after two kept characters, e.g. "a.b@c" gives 'a','b'; "@." leaves both slots
        // blank.
        for (int i = 0; i < email.length() && index < 2; i++) {
            char c = email.charAt(i);
            if (c != '@' && c != '.') {
                dd.characters[index] = c;
                index++;
            }
        }

        return dd;
    }

    /**
     * Normalize a phone number by removing the characters other than digits
     * and a leading '+'. If the given number has keypad letters, the number
     * will be converted to digits first.
     *
     * @param number The number to be normalized.
     * @return the normalized number.
     */
    private static String normalizeNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        StringBuilder normalizedNumber = new StringBuilder();
        int len = number.length();
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            // Character.digit() supports ASCII and Unicode digits (fullwidth,
            // Arabic-Indic, etc.)
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                // The digit value is appended as an int, so non-ASCII digits are written as ASCII
                // '0' to '9'.
                normalizedNumber.append(digit);
            } else if (normalizedNumber.length() == 0 && c == '+') {
                // A '+' is kept only before anything else has been appended; later '+' signs and
                // other punctuation are dropped.
                normalizedNumber.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                // On the first ASCII letter the whole input is normalized again with keypad
                // letters mapped to digits, e.g. "CALL" becomes "2255". The second pass finds no
                // ASCII letters, so the recursion stops there.
                return normalizeNumber(PhoneNumberUtils
                        .convertKeypadLettersToDigits(number));
            }
        }
        return normalizedNumber.toString();
    }

}
