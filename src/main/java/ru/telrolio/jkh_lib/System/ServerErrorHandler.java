/*
 * Walks a JSON error body key by key and returns the string it finds. When the body isn't JSON, a
 * key is missing or the value isn't a string, it falls back to the server-unavailable message.
 */
package ru.telrolio.jkh_lib.System;

import org.json.JSONObject;

/**
 * The server's error text from an error reply's body, for a toast.
 */
public class ServerErrorHandler {
    public static final String NO_SERVER = "Сервер недоступен, попробуйте позже";

    /** body.key */
    public static String GetErrMessage(String errType, String key) {
        return find(errType, key);
    }

    /** body.key1.key2 */
    public static String GetErrMessage2layer(String errType, String key1, String key2) {
        return find(errType, key1, key2);
    }

    private static String find(String body, String... keys) {
        try {
            Object v = new JSONObject(body);
            // An intermediate value that isn't a JSONObject throws ClassCastException, which is
            // caught below like a JSON error.
            for (String k : keys) v = ((JSONObject) v).get(k);
            if (v instanceof String) return (String) v;
        } catch (Exception ignored) {
        }
        return NO_SERVER;
    }
}
