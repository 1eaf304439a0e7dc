/*
 * Fetches a register's history with POST requests and turns the JSON reply into RegHistory rows.
 * getHistory asks for the full history. getHistoryMonth adds a "month" parameter and uses a
 * different endpoint. Both hand the reply to saveHist, with a storage key of either the register
 * id or the id + "M" + month. saveHist replaces the activity's HistoryArr, stores it
 * asynchronously under that key and rebinds the list. It casts ctx to HistoryActivity, so this
 * layer works only inside that activity or its subclass. setLoad should be called before a
 * request; otherwise the request's ViewDialog is null.
 */
package ru.telrolio.mod_registers.History;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.JsonHandler;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.RegHistory;
import ru.telrolio.mod_registers.Register;

class HistoryData extends BaseIODataLayer {
    View load;

    HistoryData(ActivitySubjectArea mCtx) {
        super(mCtx);
    }

    void setLoad(View mload){
        load=mload;
    }

    void getHistory(Register mReg){
        JsonStore mJsonStore = new JsonStore(ctx);
        mJsonStore.SetParams(
                "accountId",LocalDataManager.accountId,
                "counterId",mReg.id
        );
        // The callback ignores the status code and message and stores the result under the plain
        // register id.
        ArgumentProc mArgProc = (jsonObject, context, statusCode, Error, message) -> saveHist(jsonObject,context,Error,mReg.id);
        mJsonStore.ParamType=4;
        mJsonStore.ViewDialog=load;
        mJsonStore.RequestForFullURL(ctx.getString(R.string.apiv2url)+"counter/history", mArgProc, JsonStore.RequestMethod.POST,"ViewDialog",true);
    }

    void getHistoryMonth(Register mReg, String month){
        JsonStore mJsonStore = new JsonStore(ctx);
        mJsonStore.SetParams(
                "accountId",LocalDataManager.accountId,
                "counterId",mReg.id,
                "month",month
        );
        // The key id + "M" + month is the same one HistoryMonthActivity.getParentId returns, so
        // local loads find these rows.
        ArgumentProc mArgProc = (jsonObject, context, statusCode, Error, message) -> saveHist(jsonObject,context,Error,mReg.id+"M"+month);
        mJsonStore.ParamType=4;
        mJsonStore.ViewDialog=load;
        mJsonStore.RequestForFullURL(ctx.getString(R.string.apiv2url)+"counter/month_hist", mArgProc, JsonStore.RequestMethod.POST,"ViewDialog",true);
    }

    private void saveHist(JSONObject jsonObject,Context context,String error,String parentId) {
        // A null reply, or one without "counterHistory", leaves the list as it was and shows a
        // toast built from the error text.
        if (jsonObject != null && jsonObject.has("counterHistory")) {
            JSONArray mArrJson = null;
            try {
                mArrJson = jsonObject.getJSONArray("counterHistory");

                ((HistoryActivity) ctx).HistoryArr.clear();

                SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                for (int i = 0; i < mArrJson.length(); i++) {

                    RegHistory mHisObj = new RegHistory();
                    JSONObject mJsonObject = mArrJson.getJSONObject(i);

                    mHisObj.id = mJsonObject.optString("id", "");
                    mHisObj.counterId = mJsonObject.optString("counterId", "");
                    try {
                        // A null, empty or "0000-00-00" date becomes null, as does an unparseable
                        // one. Such rows show a blank date, and openDetail ignores them.
                        mHisObj.dateUntil = (!mJsonObject.isNull("dateUntil") && !mJsonObject.optString("dateUntil").equals("") && !mJsonObject.optString("dateUntil").equals("0000-00-00")) ? mSDF.parse(mJsonObject.optString("dateUntil")) : null;
                    } catch (ParseException e) {
                        mHisObj.dateUntil = null;
                    }
                    // Each numeric field is read with 0 passed as the fallback.
                    mHisObj.difference = JsonHandler.getDouble(mJsonObject, "difference", 0);
                    mHisObj.difference_N = JsonHandler.getDouble(mJsonObject, "difference_N", 0);
                    mHisObj.difference_P = JsonHandler.getDouble(mJsonObject, "difference_P", 0);

                    mHisObj.sendedValue = JsonHandler.getDouble(mJsonObject, "sendedValue", 0);
                    mHisObj.sendedValue_N = JsonHandler.getDouble(mJsonObject, "sendedValue_N", 0);
                    mHisObj.sendedValue_P = JsonHandler.getDouble(mJsonObject, "sendedValue_P", 0);
                    mHisObj.detailCnt = JsonHandler.getInt(mJsonObject,"detailCnt",0);

                    ((HistoryActivity) ctx).HistoryArr.add(mHisObj);

                }
                // The stored key is parentId rather than each row's counterId, which is why local
                // loading queries by getParentId.
                StoreBase.SetListAsync(RegHistory.class, ((HistoryActivity) ctx).HistoryArr, " counterId=? ", new String[]{parentId});
                ((HistoryActivity) ctx).Binding();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(context, ServerErrorHandler.GetErrMessage(error,"error"), Toast.LENGTH_LONG).show();

    }
}
