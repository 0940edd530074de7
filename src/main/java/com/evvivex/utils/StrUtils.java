package com.evvivex.utils;

/**
 * String helpers.
 */
public final class StrUtils {

    private StrUtils() {
    }

    /**
     * The value's text, trimmed; null gives "".
     */
    public static String trimStr(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * True for null or blank text.
     */
    public static boolean isNull(String value) {
        return value == null || value.isBlank();
    }
}
