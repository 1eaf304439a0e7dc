package ru.telrolio.core_lib.SingleView;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A dialog at the bottom of the screen holding the given fragment as its child. Its dismissal is
 * passed on to the fragment that showed it, when that one listens.
 */
public class BottomDialog extends BottomSheetDialogFragment {
    private Fragment content;

    public BottomDialog(Fragment content) {
        this.content = content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getChildFragmentManager().beginTransaction().replace(view.getId(), content).commitNow();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragment() instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) getParentFragment()).onDismiss(dialog);
    }
}
