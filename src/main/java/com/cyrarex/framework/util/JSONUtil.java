/*
 * Converts objects to and from JSON with one shared Gson instance, which Gson allows across
 * threads.
 */
package com.cyrarex.framework.util;

import com.google.gson.Gson;

public class JSONUtil {

    private static final Gson gson = new Gson();

    public static String Serialize(Object value) {
        return gson.toJson(value);
    }

    public static <T> T DeSerialize(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
