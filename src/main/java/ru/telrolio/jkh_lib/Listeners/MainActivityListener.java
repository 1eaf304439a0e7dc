package ru.telrolio.jkh_lib.Listeners;

import android.content.Intent;

/**
 * A main screen that opens what a notice asks for.
 */
public interface MainActivityListener {
    void openPush(Intent intent);
}
