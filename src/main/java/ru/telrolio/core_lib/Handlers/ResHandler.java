package ru.telrolio.core_lib.Handlers;

import android.content.Context;

public class ResHandler {

    /**
     * The app's string resource of that name.
     */
    public static String getString(Context ctx, String name) {
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
    }
}
