package ru.telrolio.core_lib.ViewModel;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: an AppCompatActivity that sets the app's font family on its views.
 */
public class ActivityBase extends AppCompatActivity {

    public static final String FONT_FAMILY = "sans-serif-medium";

    /**
     * Sets the app's font family on every TextView under view, keeping each one's style.
     */
    public void setFonts(View view) {
        if (view instanceof TextView) {
            Typeface old = ((TextView) view).getTypeface();
            ((TextView) view).setTypeface(Typeface.create(FONT_FAMILY, old == null ? Typeface.NORMAL : old.getStyle()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                setFonts(((ViewGroup) view).getChildAt(i));
        }
    }
}
