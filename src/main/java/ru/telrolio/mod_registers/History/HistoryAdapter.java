/*
 * Turns each RegHistory into a list row for both history screens. Each row shows a date, the total
 * reading and the total difference, each summed over three tariff fields. The per-tariff breakdown
 * appears only for registers with 2 or 3 tariffs. The date format, and the arrow that opens a
 * month, depend on which activity the context is.
 */
package ru.telrolio.mod_registers.History;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.RegHistory;
import ru.telrolio.mod_registers.Register;

public class HistoryAdapter extends BaseAdapter{

    private Context ctx;
    private LayoutInflater lInflater;
    private Register Reg;
    private ArrayList<RegHistory> HistoryArr;

    public HistoryAdapter(Context context,ArrayList<RegHistory> array,Register mReg){
        ctx = context;
        Reg = mReg;
        HistoryArr = array;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return HistoryArr.size();
    }


    @Override
    public Object getItem(int position) {
        return HistoryArr.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views keep their old state, so every text and visibility below is set on every
        // call, including being switched back to GONE.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.history_item, parent, false);
        }
        RegHistory mObj = (RegHistory) getItem(position);
        // Rows show month and year. On the month screen they show day dates instead.
        DateFormat format = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        if (ctx instanceof HistoryMonthActivity)
            format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        ((TextView) view.findViewById(R.id.txt_dt)).setText(mObj.dateUntil != null ? format.format(mObj.dateUntil) : "");
        ((TextView) view.findViewById(R.id.txt_end)).setText(String.format(Locale.getDefault(), "%,.3f", mObj.sendedValue + mObj.sendedValue_N + mObj.sendedValue_P));
        ((TextView) view.findViewById(R.id.txt_diff)).setText("разн. " + String.format(Locale.getDefault(), "%,.3f", mObj.difference + mObj.difference_N + mObj.difference_P));

        int vis = View.GONE;
        // Single-tariff registers keep the breakdown columns and their label hidden.
        if (Reg.tariffs == 3 || Reg.tariffs == 2) {
            vis = View.VISIBLE;
            ((TextView) view.findViewById(R.id.txt_end_tarif)).setText(String.format(Locale.getDefault(), "%,.3f", mObj.sendedValue)
                    + "\n" + String.format(Locale.getDefault(), "%,.3f", mObj.sendedValue_N)
                    + "\n" + String.format(Locale.getDefault(), "%,.3f", mObj.sendedValue_P) + "\n");
            ((TextView) view.findViewById(R.id.txt_diff_tarif)).setText(String.format(Locale.getDefault(), "%,.3f", mObj.difference)
                    + "\n" + String.format(Locale.getDefault(), "%,.3f", mObj.difference_N)
                    + "\n" + String.format(Locale.getDefault(), "%,.3f", mObj.difference_P) + "\n");

        }
        view.findViewById(R.id.txt_tarif).setVisibility(vis);
        view.findViewById(R.id.txt_end_tarif).setVisibility(vis);
        view.findViewById(R.id.txt_diff_tarif).setVisibility(vis);
        // Because HistoryMonthActivity extends HistoryActivity, this check passes on the month
        // screen as well.
        if (mObj.detailCnt>1 && ctx instanceof HistoryActivity)
            view.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE); else
            view.findViewById(R.id.img_arrow).setVisibility(View.GONE);

        view.setOnClickListener(v -> {
            if (mObj.detailCnt>1)
                if (ctx instanceof HistoryActivity) {
                    ((HistoryActivity) ctx).openDetail(mObj);
                }
        });
        ((ActivityBase) ctx).setFonts(view);
        return view;
    }
}
