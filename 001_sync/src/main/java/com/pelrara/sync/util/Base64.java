package com.pelrara.sync.util;

/**
 * Base64 (RFC 4648, standard alphabet with '=' padding) for the product's encoded values: item
 * values, UIDs, credentials and message payloads.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes the bytes with padding and without line breaks.
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Appends the encoding of the bytes to sb.
     */
    public static void encode(byte[] data, StringBuilder sb) {
        sb.append(encode(data));
    }

    /**
     * Decodes a Base64 text. Line breaks and other white space (as in folded MIME or XML content)
     * are skipped and missing padding is accepted; any other character outside the alphabet
     * throws IllegalArgumentException.
     */
    public static byte[] decode(String data) {
        StringBuilder sb = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // Character.isWhitespace drops spaces, tabs, CR and LF. The JDK basic decoder would
            // reject these characters if they reached it.
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        // The basic decoder takes '=' as the end of the data without requiring it. Any other
        // character outside the alphabet throws IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(sb.toString());
    }

    /**
     * Guesses whether a value is Base64: not empty, a multiple of four characters long, made only
     * of the alphabet, with at most two '=' and only at the end. A plain text made of alphabet
     * characters, such as a hex UID of suitable length, is guessed to be Base64 too.
     */
    public static boolean isBase64Guess(String value) {
        // Null and empty give false instead of throwing. For example, "QUJD" (4 characters) passes
        // this check, but "QUJ" does not.
        if (null == value || value.isEmpty() || 0 != value.length() % 4) {
            return false;
        }
        int padding = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ('=' == c) {
                padding++;
            } else if (0 < padding || !isBase64Char(c)) {
                return false;
            }
        }
        // "QQ==" passes with two padding characters; "Q===" fails with three.
        return padding <= 2;
    }

    private static boolean isBase64Char(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9') || '+' == c || '/' == c;
    }
}
