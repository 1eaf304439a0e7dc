/*
 * Shows the reading history of one meter register, taken from the "register_id" extra. onCreate
 * looks up the register and titles the screen from its type and serial number. It then gives the
 * loading view to HistoryData and calls the base class's LoadData. LoadDataLocal fills HistoryArr
 * from stored RegHistory rows, and LoadDataServ asks HistoryData to fetch them. getMonth,
 * getCusTitle and getParentId are hooks that HistoryMonthActivity overrides, so the same flow also
 * serves a single month. openDetail starts that month screen for a tapped row.
 */
package ru.telrolio.mod_registers.History;

import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.RegHistory;
import ru.telrolio.mod_registers.Register;

public class HistoryActivity extends ActivitySubjectArea {
    Register Reg;
    ArrayList<RegHistory> HistoryArr = new ArrayList<>();


    @Override
    protected void setViewLayer(){
        ViewLayer = new HistoryView(this);
    }

    @Override
    protected void setIODataLayer(){
        IODataLayer = new HistoryData(this);
    }

    protected void getMonth(Intent mIntent){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        Intent mIntent = getIntent();
        // If this lookup yields null, or a register without a type, the check below finishes the
        // activity before anything loads.
        Reg = (Register) StoreBase.GetObject(Register.class," id=? ", new String[]{ mIntent.getStringExtra("register_id") });
        // This must run before the title and the loading below, because HistoryMonthActivity's
        // getCusTitle and getParentId read the month it sets.
        getMonth(mIntent);
        if (Reg!=null && Reg.Type!=null)
        {
            ((HistoryView)ViewLayer).setBackBtn(true);
            // A type that no case matches leaves the title line empty.
            String mTitle="";
            switch (Reg.Type){
                case WATER_H: mTitle=getString(R.string.water_h); break;
                case WATER_C: mTitle=getString(R.string.water_c); break;
                case ELECTRO: mTitle=getString(R.string.electro); break;
                case WARM: mTitle=getString(R.string.warm); break;
                case GAS: mTitle=getString(R.string.gas); break;
            }
            ((HistoryView)ViewLayer).SetSpanTitle(getCusTitle(mTitle));
            ((HistoryData)IODataLayer).setLoad(((HistoryView)ViewLayer).getLoad());
            LoadData();
        } else
            finish();
    }

    protected String getCusTitle(String mTitle){
        // The result is the history label, a newline, then the type name followed by "№" and the
        // serial number.
        return getString(R.string.history_activity)+"\n"+mTitle+" №"+Reg.serialNumber;
    }

    protected String getParentId(){
        return Reg.id;
    }

    @Override
    public Boolean LoadDataLocal() {

        String parent = getParentId();
        // Rows are matched by getParentId, the same key saveHist stores them under. They are
        // appended to HistoryArr, the list the adapter shows.
        ArrayList<IdentityObject> mArr = StoreBase.GetObjectList(RegHistory.class," counterId=? ",new String[]{ parent });
        if (mArr.size()>0) {
            for (IdentityObject io:mArr){
                HistoryArr.add((RegHistory) io);
            }
        }
        Binding();
        return true;
    }

    @Override
    public Boolean LoadDataServ() {
        ((HistoryData)IODataLayer).getHistory(Reg);
        return true;
    }

    @Override
    protected void Binding() {
        ((HistoryView)ViewLayer).Binding();
    }

    void openDetail(RegHistory item){
        // A row without a date names no month to open.
        if (item.dateUntil == null) return;
        Intent i = new Intent(this, HistoryMonthActivity.class);
        i.putExtra("register_id",Reg.id);
        // The month is sent as the row's dateUntil in yyyy-MM-dd form, which HistoryMonthActivity
        // parses back for its title.
        i.putExtra("month",new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(item.dateUntil));
        startActivity(i);
    }
}
