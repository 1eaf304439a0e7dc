/*
 * Handles a pull on a SwipeRefreshLayout by hiding its spinner at once and handing the reload to
 * the screen that owns it.
 */
package ru.telrolio.core_lib.Listners;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

/**
 * A swipe stops the spinner and asks the screen's server data again.
 */
public class RefreshSwipeListener implements SwipeRefreshLayout.OnRefreshListener {
    private Context ctx;
    private SwipeRefreshLayout swipe;

    public RefreshSwipeListener(Context ctx, SwipeRefreshLayout swipe) {
        this.ctx = ctx;
        this.swipe = swipe;
    }

    @Override
    public void onRefresh() {
        // The spinner is turned off before the reload starts. ctx must be an ActivitySubjectArea,
        // or the cast below throws ClassCastException.
        swipe.setRefreshing(false);
        ((ActivitySubjectArea) ctx).LoadDataServ_OnSwipe();
    }
}
