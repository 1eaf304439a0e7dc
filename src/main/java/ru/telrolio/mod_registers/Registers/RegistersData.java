/*
 * Does the server work for the registers screen on top of BaseIODataLayer, with ctx cast to
 * RegistersActivity throughout. LoadDataServ posts one counter/values request per register, and
 * each reply updates the register, saves it through StoreBase and rebinds its card. Each reply
 * then starts getLastVal, which posts counter/lastSendValues and fills the already-sent fields.
 * onSendClick posts the entered readings to counter/send and on success starts a reload, while
 * changeName only writes to local storage.
 */
package ru.telrolio.mod_registers.Registers;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.JsonHandler;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;

public class RegistersData extends BaseIODataLayer {

    public RegistersData(ActivitySubjectArea activity) {
        super(activity);
    }

    void LoadDataServ(){

        // All requests are started at once and their replies can come back in any order, so each
        // callback keeps its own register and card position.
        for (int i = 0; i < ((RegistersActivity)ctx).Registers.size(); i++) {
            final Register reg = ((RegistersActivity)ctx).Registers.get(i);
            JsonStore jStore = new JsonStore(ctx);
            jStore.SetParams("accountId", LocalDataManager.accountId, "counterId", reg.id);
            final int pos = i;
            ArgumentProc ReadCounterRes = new ArgumentProc() {
                @Override
                public void Proc(JSONObject response, Context ctx, int httpCode, String errType, String errVal) {
                    if (response != null) {

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                        try {
                            // A null, empty or 0000-00-00 dateUntil clears the date, and so does a
                            // value that cannot be parsed.
                            reg.dateUntil = !response.isNull("dateUntil") && !response.optString("dateUntil").equals("") && !response.optString("dateUntil").equals("0000-00-00")
                                    ? sdf.parse(response.optString("dateUntil")) : null;
                        } catch (ParseException e) {
                            reg.dateUntil = null;
                        }

                        reg.unit = response.optString("unit", "");

                        reg.counter_value = JsonHandler.getDouble(response, "counter_value", 0);
                        reg.counter_value_n = JsonHandler.getDouble(response, "counter_value_n", 0);
                        reg.counter_value_p = JsonHandler.getDouble(response, "counter_value_p", 0);

                        // The stored row is matched by account id and register id, and the card is
                        // then rebound with the new values.
                        StoreBase.SetObject(Register.class, reg, " accountId=? and id=?", new String[]{LocalDataManager.accountId, reg.id});
                        ((RegistersActivity) RegistersData.this.ctx).reloadView(pos);

                    }
                    else {
                        Toast.makeText(ctx, ServerErrorHandler.GetErrMessage(errType, "error"), Toast.LENGTH_LONG).show();
                    }

                    // Runs after both success and error, so already-sent data is requested even
                    // when this call failed; it comes after dateUntil is updated because
                    // getLastVal compares against it.
                    getLastVal(pos, reg);
                }
            };

            jStore.ParamType = 4;
            // Each request uses the loader of its own card.
            jStore.ViewDialog = ((RegistersActivity)ctx).getLoad(i);
            jStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "counter/values",
                    ReadCounterRes,
                    JsonStore.RequestMethod.POST, "ViewDialog", true);
        }
    }

    private void getLastVal(final int pos, final Register reg) {
        JsonStore jStore = new JsonStore(ctx);
        jStore.SetParams("accountId", LocalDataManager.accountId, "counterId", reg.id);
        ArgumentProc ReadCounterRes = new ArgumentProc() {
            @Override
            public void Proc(JSONObject response, Context ctx, int httpCode, String errType, String errVal) {
                // The old values are cleared first, so an error reply or a filtered reply leaves
                // the already-sent fields at zero, and they are still saved and the card rebound.
                reg.alredy_send_date = null;
                reg.alredy_send = 0;
                reg.alredy_send_n = 0;
                reg.alredy_send_p = 0;
                if (response != null) {

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date alredySendDate = null;
                    try {
                        if (!response.isNull("date") && !response.optString("date").equals("") && !response.optString("date").equals("0000-00-00"))
                            alredySendDate = sdf.parse(response.optString("date"));
                    } catch (ParseException e) {
                    }

                    //Проверяю нужно ли показывать эти данные, для этого дата поверки счетчика должна отличаться
                    if (reg.dateUntil == null || (alredySendDate != null && alredySendDate.after(reg.dateUntil))) {
                        reg.alredy_send_date = alredySendDate;
                        reg.alredy_send = JsonHandler.getDouble(response, "counter_value", 0);
                        reg.alredy_send_n = JsonHandler.getDouble(response, "counter_value_n", 0);
                        reg.alredy_send_p = JsonHandler.getDouble(response, "counter_value_p", 0);
                    }
                }
                StoreBase.SetObject(Register.class, reg, " accountId=? and id=?", new String[]{LocalDataManager.accountId, reg.id});
                ((RegistersActivity) RegistersData.this.ctx).reloadView(pos);
            }
        };

        jStore.ParamType = 4;
        jStore.ViewDialog = ((RegistersActivity)ctx).getLoad(pos);
        jStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "counter/lastSendValues",
                ReadCounterRes,
                JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    void onSendClick(final Register register, View load_send, Button btn_send) {
        JsonStore jStore = new JsonStore(ctx);
        // Readings go as Double.toString text, which always uses a dot, so 123.5 is sent as
        // "123.5" in any locale.
        jStore.SetParams("accountId", LocalDataManager.accountId, "counterId", register.id, "newValue",
                Double.toString(register.CurrentIndications));

        // Tariff count 3 adds the night and peak values and 2 adds only the night value, matching
        // the fields the adapter checks before sending.
        if (register.tariffs == 3)
            jStore.AddParams("valueNight", Double.toString(register.CurrentIndications_N),
                    "valuePeak", Double.toString(register.CurrentIndications_P));
        if (register.tariffs == 2)
            jStore.AddParams("valueNight", Double.toString(register.CurrentIndications_N));

        ArgumentProc SetCounterRes = new ArgumentProc() {
            @Override
            public void Proc(JSONObject response, Context ctx, int httpCode, String errType, String errVal) {
                if (response != null) {

                    // Only an explicit success flag counts as sent; it triggers a full reload,
                    // which also refreshes the already-sent summaries, and then NeedRate.
                    if (response.optBoolean("success")) {
                        Toast.makeText(RegistersData.this.ctx, "Показания отправлены", Toast.LENGTH_SHORT).show();
                        ((RegistersActivity) RegistersData.this.ctx).LoadDataServ_OnSwipe();
                        ((RegistersActivity)RegistersData.this.ctx).NeedRate();
                    } else
                        Toast.makeText(RegistersData.this.ctx, "Показания не отправлены, что-то пошло не так", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, ServerErrorHandler.GetErrMessage2layer(errType, "error", "message"), Toast.LENGTH_LONG).show();
                }
            }
        };

        jStore.ParamType = 4;
        // The card's loader and send button are handed to the store along with the request.
        jStore.ViewDialog = load_send;
        jStore.ViewDisabled = btn_send;
        jStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "counter/send",
                SetCounterRes,
                JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    protected void changeName(Register register) {
        // The name is stored twice: as a KeyValue keyed by the register id with type
        // register_name, and inside the register row for the current account.
        KeyValue keyValue = new KeyValue(register.id, register.Name, "register_name");
        StoreBase.SetObject(KeyValue.class, keyValue, " Name = ? and KeyType = ? ", new String[]{register.id, "register_name"});
        StoreBase.SetObject(Register.class, register, " id=? and accountId=? ", new String[]{register.id, LocalDataManager.accountId});
    }
}
