package ru.telrolio.jkh_lib.System;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The views of a fragment of a screen; MainView is the fragment's view.
 */
public class BaseViewLayerFragment {
    public ActivitySubjectArea ctx;
    public Fragment frag;
    public View MainView;

    public BaseViewLayerFragment(ActivitySubjectArea ctx, Fragment frag, View view) {
        this.ctx = ctx;
        this.frag = frag;
        this.MainView = view;
    }
}
