/*
 * Builds the screen's custom action bar from R.layout.action_bar in its constructor and keeps the
 * bar and its title view for later changes. The constructor calls methods on
 * getSupportActionBar(), so the activity must already have an action bar. MainView_2 is filled
 * separately, by ActivitySubjectArea.setContentView. The title, back button, right-hand container
 * and field errors are all reached through the bar and the activity held here.
 */
package ru.telrolio.jkh_lib.System;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.jkh_lib.R;

/**
 * The screen's views: its action bar (title, back button, a container on the right) and its
 * content view MainView_2, set once the screen's layout is.
 */
public class BaseViewLayer {
    public ActivitySubjectArea ctx;
    public View MainView_2;
    protected View bar;
    protected TextView title;

    public BaseViewLayer(ActivitySubjectArea ctx) {
        this.ctx = ctx;
        ActionBar ab = ctx.getSupportActionBar();
        // The bar is inflated with no parent; the MATCH_PARENT params below size it to fill the
        // action bar.
        bar = LayoutInflater.from(ctx).inflate(R.layout.action_bar, null);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        title = bar.findViewById(R.id.txt_title);
        // Back finishes the activity rather than navigating up.
        bar.findViewById(R.id.btn_back).setOnClickListener(v -> ctx.finish());
    }

    public void setBackBtn(boolean show) {
        // GONE rather than INVISIBLE, so the title can take the freed space.
        bar.findViewById(R.id.btn_back).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void SetTitle(String text) {
        title.setText(text);
    }

    /** "a\nb": b shows as a smaller second line. */
    public void SetSpanTitle(String text) {
        SpannableString span = new SpannableString(text);
        // Only the first newline splits the text. For example, "Title\nSub" has its newline at
        // index 5, so characters 6 to 9 ("Sub") are scaled to 70%. Text without a newline is set
        // unchanged.
        int nl = text.indexOf('\n');
        if (nl >= 0)
            span.setSpan(new RelativeSizeSpan(0.7f), nl + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(span);
    }

    public void setActionBarBtnView(View view, int gravity, int containerId) {
        FrameLayout container = bar.findViewById(containerId);
        // Whatever the container held is removed first, so each call leaves exactly one view in
        // it.
        container.removeAllViews();
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    /** Marks a field the user has to fill. */
    public void needFill(View view) {
        if (view instanceof TextView) ((TextView) view).setError(ctx.getString(R.string.need_fill));
        // A view that is not a TextView is only focused, with no error shown.
        view.requestFocus();
    }

    public void chTitleColor(int colorRes) {
        title.setTextColor(ColorHandler.getIntColorByRes(ctx, colorRes));
    }
}
