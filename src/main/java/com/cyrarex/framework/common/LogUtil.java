/*
 * Thin helpers over log4j: a logger per class, and a throwable's full printed stack trace, causes
 * included, as one string for log messages.
 */
package com.cyrarex.framework.common;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class LogUtil {

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz);
    }

    public static String stackTrace(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
