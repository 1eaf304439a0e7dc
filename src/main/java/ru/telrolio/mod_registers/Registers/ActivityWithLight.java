/*
 * Base activity that gives subclasses a flashlight helper: it creates a LightHandler in onCreate
 * and forwards the pause, start, stop and instance-state save and restore callbacks to it, each
 * after the superclass handler runs.
 */
package ru.telrolio.mod_registers.Registers;

import android.os.Bundle;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

public class ActivityWithLight extends ActivitySubjectArea {


    LightHandler lh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so subclasses may use lh only after calling super.onCreate.
        lh = new LightHandler(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        lh.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
        lh.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        lh.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lh.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lh.onRestoreInstanceState(savedInstanceState);
    }
}
