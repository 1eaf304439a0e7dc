/*
 * Reuses the HistoryActivity flow for a single month. It reads the "month" extra, titles the
 * screen with the month name and keys stored rows by id + "M" + month. It also fetches data
 * through getHistoryMonth.
 */
package ru.telrolio.mod_registers.History;

import android.content.Intent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class HistoryMonthActivity extends HistoryActivity {

    String Month="";

    @Override
    protected void getMonth(Intent mIntent){
        Month = mIntent.getStringExtra("month");
    }

    @Override
    protected String getCusTitle(String mTitle){
        DateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateFormat format = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        String month="";
        try {
            // If the month string does not parse, the title shows nothing before the newline apart
            // from "За".
            month = format.format(parser.parse(Month));
        } catch (ParseException ignored) {
        }
        return "За "+month+"\n"+mTitle+" №"+Reg.serialNumber;
    }

    @Override
    protected String getParentId(){
        return Reg.id+"M"+Month;
    }


    @Override
    public Boolean LoadDataServ() {
        ((HistoryData)IODataLayer).getHistoryMonth(Reg,Month);
        return true;
    }

}
