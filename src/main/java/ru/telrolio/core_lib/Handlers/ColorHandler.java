/*
 * Turns a color resource into a packed ARGB int through ContextCompat, or into a single-color
 * ColorStateList built from that int.
 */
package ru.telrolio.core_lib.Handlers;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

public class ColorHandler {

    public static ColorStateList getColorByRes(Context ctx, int colorRes) {
        return ColorStateList.valueOf(getIntColorByRes(ctx, colorRes));
    }

    public static int getIntColorByRes(Context ctx, int colorRes) {
        return ContextCompat.getColor(ctx, colorRes);
    }
}
