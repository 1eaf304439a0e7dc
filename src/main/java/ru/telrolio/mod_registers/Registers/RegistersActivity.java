/*
 * Screen listing the meter registers of one utility type for the current account, built on the
 * flashlight base activity. onCreate takes the type from the intent extra "types", sets a title
 * that includes an account description, shows the lamp control when a flash exists and calls
 * LoadData. LoadDataLocal fills the Registers list from the local store and binds the view. Server
 * loading, sending readings and renaming go through RegistersData, while binding, row views and
 * refreshes go through RegistersView.
 */
package ru.telrolio.mod_registers.Registers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.TextInputListener;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_registers.History.HistoryActivity;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;

public class RegistersActivity extends ActivityWithLight
                                implements TextInputListener
{

    /**
     * Filled by LoadDataLocal only while empty, so later loads keep the first result and just
     * rebind.
     */
    ArrayList<Register> Registers = new ArrayList<>();
    Register.Types types;


    @Override
    protected void setViewLayer() {
        ViewLayer = new RegistersView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new RegistersData (this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registers);


        types = (Register.Types)getIntent().getSerializableExtra("types");
        ViewLayer.setBackBtn(true);
        // Without the extra, the type of the first stored register for the account is used, or
        // WATER when there is none or its type is null.
        if ( types == null) types = getFstType();
        // Types without a case here, such as WATER_C or WATER_H, leave the title unset.
        switch (types){
            case WATER:{
                setTitleWithAcc(getString(R.string.water));
                break;
            }
            case ELECTRO:{
                setTitleWithAcc(getString(R.string.electro));
                break;
            }
            case WARM:{
                setTitleWithAcc(getString(R.string.warm));
                break;
            }
            case GAS:{
                setTitleWithAcc(getString(R.string.gas));
                break;
            }
        }
        // The lamp control is added only when the device reports a camera flash feature.
        if (lh.isAvailable()) ((RegistersView)ViewLayer).setLight();
        LoadData();
    }


    /**
     * Sets the plain title first. If the current account exists in the store, a second line is
     * added: a stored KeyValue of type "AccountDescription" for that account wins, then the
     * account's Description, then "ЛС №" plus the personal account number. An empty value or the
     * literal string "null" counts as missing.
     */
    void setTitleWithAcc(String v){
        ViewLayer.SetTitle(v);


        String storedDescription = "";
        String ServiceDescription = "";
        String AccountPersonal = "";
        String AccountDescription = "";

        Account account = (Account) StoreBase.GetObject(Account.class,
                " accountId = ? ", new String[]{LocalDataManager.accountId});
        // The description lookup is skipped when no account row exists, leaving only the plain
        // title.
        KeyValue storedDesc = account == null ? null : (KeyValue) StoreBase.GetObject(KeyValue.class,
                " Name = ? and KeyType = ? ",
                new String[]{account.accountId, "AccountDescription"});

        if ( storedDesc != null )
            storedDescription = storedDesc.Value;


        if ( account != null) {
            AccountPersonal = "ЛС №"+ account.PersonalAccount;
            if ( account.Description != null &&
                    !account.Description.equals("") &&
                    !account.Description.equals("null"))
                AccountDescription = account.Description;
            else
                AccountDescription = AccountPersonal;


            if ( storedDescription == null ||
                    storedDescription.equals("") ||
                    storedDescription.equals("null"))
                ServiceDescription = AccountDescription;
            else
                ServiceDescription = storedDescription;
            // Example: title "Water", no stored description, Description "null" and
            // PersonalAccount 123 give "Water\nЛС №123".
            ViewLayer.SetSpanTitle( v + "\n" + ServiceDescription);
        }

    }

    void lightClick(){
        lh.onLampClick();
    }





    @Override
    public Boolean LoadDataLocal(){
        // The store is queried only on the first load.
        if ( Registers.size() ==0 ) {
            String t = types.toString();
            // water is stored as separate cold and hot registers
            if (types == Register.Types.WATER) t = Register.Types.WATER_C.toString();
            ArrayList<IdentityObject> lst = StoreBase.GetObjectList(Register.class,
                    " accountId=? and Type=? ",
                    new String[]{LocalDataManager.accountId, t});
            if ( lst.size() > 0)
                for (IdentityObject i:lst) Registers.add((Register)i);
            // Hot-water registers are appended after the cold ones, so both show on one water
            // screen.
            if (types == Register.Types.WATER){
                lst = StoreBase.GetObjectList(Register.class,
                            " accountId=? and Type=? ",
                            new String[]{LocalDataManager.accountId, Register.Types.WATER_H.toString()});
                if ( lst.size() > 0)
                    for (IdentityObject i:lst) Registers.add((Register)i);

            }
            }

        // Binding runs even when no registers were found, so the view reflects an empty list.
        Binding();

        return true;
    }

    private Register.Types getFstType(){
        Register r = (Register) StoreBase.GetObject(Register.class,
                " accountId=? ", new String[]{LocalDataManager.accountId});
        if ( r!= null && r.Type != null)
            return r.Type;
        else
            return Register.Types.WATER;
    }

    @Override
    public Boolean LoadDataServ(){
        ((RegistersData)IODataLayer).LoadDataServ();
        return true;
    }


    @Override
    protected void Binding() {
        ((RegistersView)ViewLayer).Binding();
    }

    View getLoad(int pos){
        return ((RegistersView)ViewLayer).getLoad( pos);
    }


    void reloadView(int pos){
        ((RegistersView)ViewLayer).reloadView(pos);

    }


    public void onSendClick(final Register r,final View view, Button btn){
        ((RegistersData)IODataLayer).onSendClick( r, view,  btn);
    }

    /**
     * Opens the history screen for one register, passing its id under "register_id".
     */
    void onHistoryClick(Register r){
        Intent intent=new Intent(this, HistoryActivity.class);
        intent.putExtra("register_id", r.id  );
        startActivity(intent);
    }


    void NeedRate(){
        try {
            // Any exception from count_Rate_Us is discarded, so callers are never interrupted by
            // it.
            count_Rate_Us(5);
        }
        catch (Exception e){

        }
    }






    /**
     * Rename callback. The sender must be the Register being renamed, or the cast throws. The name
     * is changed in memory and the view refreshed before the register is passed to
     * RegistersData.changeName.
     */
    @Override
    public void OnTextInput(String Input, Object sender) {
        Register r = (Register)sender;
        r.Name = Input;
        ((RegistersView)ViewLayer).Refresh();
        ((RegistersData) IODataLayer).changeName(r);

    }
}
