/*
 * Shows the registers held by the owning RegistersActivity, with a checkbox that can hide any
 * register whose shutdownCause is non-empty. Binding must run first: it loads the saved "hideUnw"
 * setting into the checkbox, fills RegsBuf, then builds the adapter over RegsBuf. RegsBuf is
 * shared with the adapter and refilled in place by hideUnw. Positions in Registers are therefore
 * mapped to card indexes through cardOf.
 */
package ru.telrolio.mod_registers.Registers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;

public class RegistersView extends BaseViewLayer {
    RegistersAdapter adapter;
    protected RegistersView(ActivitySubjectArea act) {
        super(act);
    }

    CheckedTextView chk_hide;
    /**
     * Set by hideUnw and stays GONE unless some register has a non-empty shutdownCause.
     */
    int show_chk_hide = View.GONE;

    /**
     * Clicks are routed to RegistersActivity.lightClick, so ctx must be a RegistersActivity.
     */
    void setLight()
    {
        ImageView light = new ImageView(ctx);
        light.setImageResource(R.drawable.ic_light);
        light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegistersActivity)ctx).lightClick();
            }
        });
        setActionBarBtnView(light, Gravity.CENTER, R.id.lay_right);
    }

    void Binding(){
        chk_hide = MainView_2.findViewById(R.id.chk_hide);
        // The checkbox state must be loaded before hideUnw filters on it. The Refresh inside
        // hideUnw does nothing here because the adapter is still null.
        getHideUnw();
        hideUnw();
        chk_hide.setVisibility(show_chk_hide);
        // The adapter keeps this same list object, so later refills by hideUnw reach it without
        // building a new adapter.
        adapter = new RegistersAdapter(ctx, RegsBuf);
        LinearLayout lay_reg = MainView_2.findViewById(R.id.lay_reg);
        adapter.setLayout(lay_reg);
        adapter.notifyDataSetChanged();
        lay_reg.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // Assumes the SwipeRefreshLayout sits exactly three parents above lay_reg in the layout.
        SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) lay_reg.getParent().getParent().getParent();
        mySwipeRefreshLayout.setOnRefreshListener(new RefreshSwipeListener(ctx, mySwipeRefreshLayout));
        chk_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener flips the check state itself before saving and refiltering.
                chk_hide.toggle();
                KeyValue keyValue = new KeyValue("hideUnw",chk_hide.isChecked() ? "1" : "0", "hideUnw");
                String[] pars = new String[]{"hideUnw"};
                // Stores "1" or "0" under key type "hideUnw", the record getHideUnw reads back.
                StoreBase.SetObject(KeyValue.class, keyValue, " KeyType = ? ",pars);
                hideUnw();
            }
        });
    }
    private void getHideUnw(){
        String[] p = new String[]{"hideUnw"};
        KeyValue keyValue = (KeyValue) StoreBase.GetObject(KeyValue.class, " KeyType = ? ",p);
        // A missing record or any value other than "0" leaves the box checked, so hiding is on by
        // default.
        if (keyValue != null && keyValue.Value != null && keyValue.Value.equals("0")){
            chk_hide.setChecked(false);
        }
        else {
            chk_hide.setChecked(true);
        }
    }

    ArrayList<Register> RegsBuf = new ArrayList<>();
    void hideUnw(){
        show_chk_hide = View.GONE;
        RegsBuf.clear();
        for (Register reg : ((RegistersActivity)ctx).Registers) {
            // With the box checked, a register whose shutdownCause is "x" is left out; with it
            // unchecked, every register is kept.
            if (!chk_hide.isChecked() || reg.shutdownCause == null || reg.shutdownCause.equals("")) {
                RegsBuf.add(reg);
            }
            if (reg.shutdownCause != null && !reg.shutdownCause.equals("")) {
                // Only Binding applies this value to the checkbox; refiltering from the click does
                // not change the checkbox's visibility.
                show_chk_hide = View.VISIBLE;
            }
        }
        Refresh();
    }

    View getLoad(int pos)
    {
        if (adapter != null) {
            View item = adapter.getView(cardOf(pos));
            if (item != null) {
                return item.findViewById(R.id.load);
            }
            else {
                // When the adapter gives no item view, the load view in the main layout is used
                // instead.
                return MainView_2.findViewById(R.id.load);
            }
        }
        // Returns null until Binding has created the adapter.
        return null;
    }
    void reloadView(int pos)
    {
        int card = cardOf(pos);
        // A card of -1 means the register is filtered out, so there is no view to reload.
        if (adapter != null && card >= 0) {
            adapter.reloadView(card);
        }
    }
    // pos is an index into Registers; the cards follow RegsBuf, which leaves hidden ones out
    private int cardOf(int pos)
    {
        // indexOf finds the first match in RegsBuf, and returns -1 when the register was hidden.
        return RegsBuf.indexOf(((RegistersActivity)ctx).Registers.get(pos));
    }
    void Refresh()
    {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
