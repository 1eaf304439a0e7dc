package ru.telrolio.jkh_lib.System;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The data of a fragment of a screen.
 */
public class BaseIODataLayerFragment {
    public ActivitySubjectArea ctx;
    public Fragment frag;

    public BaseIODataLayerFragment(ActivitySubjectArea ctx, Fragment frag, View view) {
        this.ctx = ctx;
        this.frag = frag;
    }
}
