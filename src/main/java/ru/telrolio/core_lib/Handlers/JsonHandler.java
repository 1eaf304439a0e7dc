package ru.telrolio.core_lib.Handlers;

import org.json.JSONObject;

/**
 * Reads numbers from a reply: a number or a numeric string gives its value, anything else the default.
 */
public class JsonHandler {

    public static double getDouble(JSONObject json, String name, double def) {
        double v = json.optDouble(name);
        return Double.isNaN(v) ? def : v;
    }

    public static int getInt(JSONObject json, String name, int def) {
        double v = json.optDouble(name);
        return Double.isNaN(v) ? def : (int) v;
    }
}
