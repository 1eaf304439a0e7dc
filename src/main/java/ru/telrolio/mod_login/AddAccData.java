/*
 * The data layer of the add-account screen. Both actions read fields from the activity, check
 * them, and post JSON through request to the API base URL plus a path. Replies arrive on the main
 * thread. A success either stores the new account and switches to the main screen, or shows the
 * account's question; a failure shows the server's error text in a toast. The enter button is
 * disabled while a request runs.
 */
package ru.telrolio.mod_login;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

/**
 * Adds an account through the server and asks for its control question.
 */
public class AddAccData extends BaseIODataLayer {

    public AddAccData(ActivitySubjectArea ctx) {
        super(ctx);
    }

    /** An empty field is marked and nothing is sent; an added account becomes the current one. */
    public void addAcc() {
        EditText account = ctx.findViewById(R.id.edt_account);
        EditText answer = ctx.findViewById(R.id.edt_answer);
        // The answer is checked before the condition below, so both empty fields get marked, not
        // only the first one.
        boolean filled = isFilled(answer);
        if (!isFilled(account) || !filled) return;
        request("account/add", (response, c, httpCode, errType, errVal) -> {
            if (response == null) {
                // errType holds the error body or the exception text. A body without a string
                // "error" key gives the server-unavailable message.
                Toast.makeText(c, ServerErrorHandler.GetErrMessage(errType, "error"), Toast.LENGTH_LONG).show();
                return;
            }
            Account acc = new Account();
            acc.accountId = response.optString("accountId");
            acc.PersonalAccount = response.optString("personalAccount");
            acc.Description = response.optString("description");
            String[] key = {acc.accountId};
            // The row is keyed by accountId, so adding the same account again replaces its row
            // instead of adding a second one.
            StoreBase.SetObject(Account.class, acc, " accountId = ? ", key);
            AccountOtherInfo info = new AccountOtherInfo();
            info.accountId = acc.accountId;
            info.is_mosoblerc = response.optBoolean("is_mosoblerc");
            StoreBase.SetObject(AccountOtherInfo.class, info, " accountId = ? ", key);
            // Only one KeyValue row exists for CURRENT_ACCOUNT. The new id replaces the previous
            // current account, and MainActivity reads it on start.
            StoreBase.SetObject(KeyValue.class, new KeyValue(LocalDataManager.CURRENT_ACCOUNT, acc.accountId,
                    LocalDataManager.CURRENT_ACCOUNT), " KeyType = ? ", new String[]{LocalDataManager.CURRENT_ACCOUNT});
            LocalDataManager.accountId = acc.accountId;
            // Opens the main screen and closes this one, so Back doesn't return here.
            ctx.startActivity(new Intent(ctx, MainActivity.class));
            ctx.finish();
        }, "personalAccount", account.getText().toString().trim(), "answer", answer.getText().toString().trim());
    }

    /** Shows the account's question above the answer field. */
    public void getQuestion() {
        EditText account = ctx.findViewById(R.id.edt_account);
        // Only the account number is needed to ask for its question.
        if (!isFilled(account)) return;
        request("account/question", (response, c, httpCode, errType, errVal) -> {
            if (response != null)
                ((TextView) ctx.findViewById(R.id.txt_question)).setText(response.optString("question"));
            else
                Toast.makeText(c, ServerErrorHandler.GetErrMessage(errType, "error"), Toast.LENGTH_LONG).show();
        }, "personalAccount", account.getText().toString().trim());
    }

    private boolean isFilled(EditText field) {
        if (field.getText().toString().trim().isEmpty()) {
            // Shows the need-fill error on the field and focuses it; several empty fields each get
            // the mark.
            ctx.ViewLayer.needFill(field);
            return false;
        }
        return true;
    }

    private void request(String path, ArgumentProc proc, String... params) {
        JsonStore jStore = new JsonStore(ctx);
        jStore.SetParams(params);
        jStore.ParamType = 4;
        jStore.ViewDisabled = ctx.findViewById(R.id.btn_enter);
        // ViewDialog is never set here, so only the enter button shows the request is running.
        jStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + path, proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }
}
