/*
 * Parsing helpers that swallow every failure, including a null value.
 */
package com.cyrarex.framework.util;

/**
 * Each conversion returns the default when the value is null or does not parse.
 */
public class ConvertUtils {

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static int toInt(Object value, int defaultValue) {
        // Trims first, so " 12 " gives 12; null, "12.5" and values past the int range give the
        // default.
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static long toLong(Object value, long defaultValue) {
        try {
            return Long.parseLong(value.toString().trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
