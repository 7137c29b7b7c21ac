/*
 * Loads all settings once, in the static initializer, into a map from section name to that
 * section's key-value map. getParam only reads that map, so the file and the "config" property
 * must be in place before the class is first touched, and later edits to the file are not seen.
 */
package com.cyrarex.framework.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings read from an INI file: one [section] per instance name, "key = value" lines. The file
 * is config.ini in the working directory, or the path given by the system property "config".
 */
public class Config {

    private static final Map<String, Map<String, String>> sections = load(System.getProperty("config", "config.ini"));

    /**
     * The value of key in the section instanceName, or null when either is not set.
     */
    public static String getParam(String instanceName, String key) {
        Map<String, String> section = sections.get(instanceName);
        return section == null ? null : section.get(key);
    }

    /**
     * Parses line by line after trimming: a bracketed line opens a section, and a later header of
     * the same name replaces the earlier section whole. Key lines before any header are skipped,
     * as are lines without '=', lines starting with it and lines starting with # or ;. The value
     * is everything after the first '=', so "url = a=b" stores "a=b", and a repeated key keeps its
     * last value. When the file cannot be read the error is logged and an empty map comes back, so
     * every lookup gives null.
     */
    static Map<String, Map<String, String>> load(String path) {
        Map<String, Map<String, String>> result = new HashMap<>();
        try {
            Map<String, String> section = null;
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new HashMap<>();
                    result.put(line.substring(1, line.length() - 1).trim(), section);
                } else if (section != null && eq > 0 && !line.startsWith("#") && !line.startsWith(";")) {
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException ex) {
            LogUtil.getLogger(Config.class).error("can not read config file: " + path, ex);
        }
        return result;
    }
}
