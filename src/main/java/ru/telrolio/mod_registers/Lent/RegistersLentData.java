/*
 * Fetches the account's counters from the server and merges them into the owning
 * RegistersLentFragment's Registers list. Existing Register objects are matched by id and updated
 * in place, and counters with unseen ids get new objects. After the merge the list is replaced by
 * the server's counters in server order, saved in the background for the account, rebound to the
 * view and checked for due verifications. The load view goes to JsonStore as ViewDialog, so
 * setLoad should come before LoadDataServ.
 */
package ru.telrolio.mod_registers.Lent;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;

public class RegistersLentData extends BaseIODataLayerFragment {
    /**
     * Loading indicator taken from the view layer through setLoad and handed to each request.
     */
    View load;

    public RegistersLentData(ActivitySubjectArea ctx, Fragment f, View view) {
        super(ctx,f,view);
    }

    void setLoad(View load) { this.load = load; }

    /**
     * Posts the current accountId to counter/list and handles the reply in proc on callback.
     */
    void LoadDataServ() {
        JsonStore jSon = new JsonStore(ctx);
        jSon.SetParams("accountId",LocalDataManager.accountId);
        ArgumentProc proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject json, Context ctx, int httpCode, String errType, String errVal) {
                // A reply that is null or has no counters array leaves Registers and the view
                // unchanged.
                if (json != null && json.has("counters")){
                    try {
                        JSONArray counters = json.getJSONArray("counters");
                        ArrayList<Register> temp = new ArrayList<>();
                        // Maps the id of each already loaded register to its position in the list
                        JSONObject idMap = new JSONObject();
                        // Uses a JSONObject as a string-to-index map; if two loaded registers
                        // share an id, the later index wins.
                        for (int i = 0; i < ((RegistersLentFragment)frag).Registers.size(); i++) {
                            idMap.put(((RegistersLentFragment)frag).Registers.get(i).id,i);
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        for (int i = 0; i<counters.length(); i++){
                            Register register = new Register();
                            JSONObject jObj = counters.getJSONObject(i);
                            int rpos = 0;
                            // A known id reuses the loaded instance at its index, otherwise the
                            // fresh Register stays. Example: loaded ids "7" at 0 and "9" at 1,
                            // reply holds only "9", so the object at index 1 is updated and
                            // becomes the only item in temp.
                            if (idMap.has(jObj.optString("id",""))) rpos =idMap.optInt(jObj.optString("id",""),0);
                            if (idMap.has(jObj.optString("id",""))) register = ((RegistersLentFragment)frag).Registers.get(rpos);
                            register.accountId = jObj.optString("accountId","");
                            // Any positive canSend counts as true; a missing field reads as 0 and
                            // so false.
                            register.canSend = jObj.optInt("canSend",0) > 0;
                            register.canSendDataMessage = jObj.optString("canSendDataMessage","");
                            register.shutdownCause = jObj.optString("shutdownCause","");
                            register.counterTypeId = jObj.optString("counterTypeId","");
                            try {
                                // A null, empty or "0000-00-00" date, or one that does not parse
                                // as yyyy-MM-dd, becomes null, and needVerify skips registers with
                                // no date.
                                register.dateVerification = !jObj.isNull("dateVerification") && !jObj.optString("dateVerification").equals("") && !jObj.optString("dateVerification").equals("0000-00-00") ? sdf.parse(jObj.optString("dateVerification")) : null;
                            }catch (ParseException e) { register.dateVerification = null; }
                            register.id = jObj.optString("id","");
                            register.limit_value = jObj.optInt("limit_value",0);
                            register.nameType = jObj.optString("nameType","");
                            register.Name = jObj.optString("name","");
                            register.serialNumber = jObj.optString("serialNumber","");
                            // A name equal to the serial number counts as no name, and an empty
                            // name is replaced by the locally saved one, or stays empty if none is
                            // stored.
                            if (register.Name.equals(register.serialNumber)) register.Name = "";
                            if (register.Name.equals("")) register.Name = getRegNameFromLocal(register.id);
                            // A counter with no tariffs field is treated as having one tariff.
                            register.tariffs = jObj.optInt("tariffs",1);
                            register.setType();
                            temp.add(register);
                        }
                        ((RegistersLentFragment)frag).Registers.clear();
                        ((RegistersLentFragment)frag).Registers.addAll(temp);
                        // Registers now holds exactly the counters in the reply, so any missing
                        // from it are dropped; the list is then stored for the current account.
                        String[] search = {LocalDataManager.accountId};
                        StoreBase.SetListAsync(Register.class,((RegistersLentFragment)frag).Registers," accountId=? ",search);
                        ((RegistersLentFragment)frag).Binding();
                        ((RegistersLentFragment)frag).needVerify();
                    } catch (JSONException e) {
                        // A JSON error stops before Registers is replaced, so the list keeps its
                        // old members, though reused ones may already carry new field values.
                        e.printStackTrace();
                    }
                }
            }
        };
        jSon.ParamType = 4;
        jSon.ViewDialog = load;
        jSon.RequestForFullURL(ctx.getString(R.string.apiv2url)+"counter/list",proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Looks up a KeyValue whose Name is the register id and KeyType is "register_name", returning
     * its Value or an empty string when none is stored.
     */
    private String getRegNameFromLocal(String id){
        String[] search = {id, "register_name"};
        KeyValue keyValue = (KeyValue) StoreBase.GetObject(KeyValue.class," Name = ? and KeyType = ? ",search);
        if (keyValue!= null) return keyValue.Value;
        else return "";
    }
}
