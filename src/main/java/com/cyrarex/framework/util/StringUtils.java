/*
 * Small string helpers: isEmpty treats only null and "" as empty, so spaces count as content, and
 * htmlDecode relies on commons-lang.
 */
package com.cyrarex.framework.util;

import org.apache.commons.lang.StringEscapeUtils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Unescapes HTML entities, so "&#60;br /&#62;" becomes "<br />".
     */
    public static String htmlDecode(String value) {
        return StringEscapeUtils.unescapeHtml(value);
    }
}
