package com.calvirix.driverlog.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson wrapper. Keys are the Java field names. A null or empty text gives null.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
