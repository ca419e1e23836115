/*
 * A single helper that shortens text to a maximum length, with an ellipsis appended.
 */
package com.draberel.android_tools;

/**
 * String helpers.
 */
public class StringTools {

    /**
     * Text longer than maxLength is cut so that, with the ellipsis appended, it is maxLength long.
     */
    public static String ellipsize(String text, int maxLength, String ellipsis) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (ellipsis == null) {
            ellipsis = "";
        }
        // Example: "abcdefgh" with 5 and "..." gives "ab...". An ellipsis longer than maxLength
        // cuts the text to nothing and returns the ellipsis alone, which is then longer than
        // maxLength.
        return text.substring(0, Math.max(0, maxLength - ellipsis.length())) + ellipsis;
    }
}
