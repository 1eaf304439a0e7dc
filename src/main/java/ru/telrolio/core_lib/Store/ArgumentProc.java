package ru.telrolio.core_lib.Store;

import android.content.Context;

import org.json.JSONObject;

/**
 * Gets a JsonStore reply on the main thread: the JSON reply, or null with the error reply's body
 * (or the failure's message) in errType.
 */
public interface ArgumentProc {
    void Proc(JSONObject response, Context ctx, int httpCode, String errType, String errVal);
}
