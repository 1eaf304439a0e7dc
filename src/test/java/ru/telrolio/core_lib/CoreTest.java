/*
 * Tests the core library under Robolectric. It covers StoreBase saving models under a where
 * clause, and JsonStore posting to a local HTTP endpoint while it toggles a loading view and a
 * disabled button around the callback. It also covers ServerErrorHandler pulling messages out of
 * the error strings JsonStore reports, and JsonHandler's lenient number reading. Each store test
 * opens StoreBase on the Robolectric application before any read or write.
 */
package ru.telrolio.core_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.telrolio.core_lib.Handlers.JsonHandler;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_registers.RegHistory;
import ru.telrolio.mod_registers.Register;
import ru.telrolio.rosttech.ApiTestBase;

@RunWith(RobolectricTestRunner.class)
public class CoreTest extends ApiTestBase {

    /**
     * Fills fields of several column kinds (enum, Date, boolean, double, int) so that the round
     * trip below checks each kind's conversion.
     */
    private static Register register(String id, String account) {
        Register r = new Register();
        r.id = id;
        r.accountId = account;
        r.Type = Register.Types.GAS;
        // A fixed epoch-millisecond value, so the Date read back can be compared for equality.
        r.dateVerification = new Date(1700000000000L);
        r.canSend = true;
        r.counter_value = 12.5;
        r.tariffs = 3;
        return r;
    }

    @Test
    public void setObjectReplacesTheMatchElseAdds() {
        StoreBase.Open(RuntimeEnvironment.getApplication());
        // SetObject replaces the row its clause matches and adds one when nothing matches. Ids 1
        // and 2 are added, and the third call replaces id 1, so two rows remain for account a and
        // id 1 carries the new Name.
        String where = " accountId=? and id=?";
        StoreBase.SetObject(Register.class, register("1", "a"), where, new String[]{"a", "1"});
        StoreBase.SetObject(Register.class, register("2", "a"), where, new String[]{"a", "2"});
        Register changed = register("1", "a");
        changed.Name = "Кухня";
        StoreBase.SetObject(Register.class, changed, where, new String[]{"a", "1"});

        assertEquals(2, StoreBase.GetObjectList(Register.class, " accountId=? ", new String[]{"a"}).size());
        Register back = (Register) StoreBase.GetObject(Register.class, where, new String[]{"a", "1"});
        assertEquals("Кухня", back.Name);
        assertEquals(Register.Types.GAS, back.Type);
        assertEquals(new Date(1700000000000L), back.dateVerification);
        // A Date field left unset comes back null rather than a default date.
        assertNull(back.dateUntil);
        assertTrue(back.canSend);
        assertEquals(12.5, back.counter_value, 0);
        assertEquals(3, back.tariffs);
        // A query on Type with a different enum name matches no row and returns null instead of
        // throwing.
        assertNull(StoreBase.GetObject(Register.class, " accountId=? and Type=? ", new String[]{"a", "WATER_C"}));
    }

    private static ArrayList<RegHistory> rows(int n) {
        ArrayList<RegHistory> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RegHistory h = new RegHistory();
            h.id = "h" + i;
            h.counterId = "17";
            list.add(h);
        }
        return list;
    }

    /**
     * Counts the RegHistory rows whose counterId equals the key. The history screens read their
     * cache through the same kind of clause.
     */
    private static int stored(String key) {
        return StoreBase.GetObjectList(RegHistory.class, " counterId=? ", new String[]{key}).size();
    }

    @Test
    public void listIsStoredUnderItsClauseAndReplacesOnlyThat() {
        StoreBase.Open(RuntimeEnvironment.getApplication());
        StoreBase.SetListAsync(RegHistory.class, rows(3), " counterId=? ", new String[]{"17"});
        // Every row carries counterId "17", yet this list is later found under its own clause
        // argument. SetListAsync therefore files a list under the clause's value, not under the
        // rows' own field.
        StoreBase.SetListAsync(RegHistory.class, rows(2), " counterId=? ", new String[]{"17M2026-11-09"});
        // SetListAsync returns before the rows are written, so the test polls until both lists are
        // stored.
        waitFor(() -> stored("17") == 3 && stored("17M2026-11-09") == 2);
        // Storing a one-row list for "17" replaces that key's three rows and leaves the other
        // key's two rows as they were.
        StoreBase.SetListAsync(RegHistory.class, rows(1), " counterId=? ", new String[]{"17"});
        waitFor(() -> stored("17") == 1);
        assertEquals(2, stored("17M2026-11-09"));
    }

    /**
     * Posts through JsonStore and checks the UI around the call. The dialog view turns visible and
     * the button disabled as soon as the request starts, and both revert by the time the callback
     * has set its result. Returns the response, HTTP code and error string in that order.
     */
    private static Object[] request(String path, Button disabled, String... params) {
        AtomicReference<Object[]> got = new AtomicReference<>();
        JsonStore store = new JsonStore(RuntimeEnvironment.getApplication());
        store.SetParams(params);
        store.ParamType = 4;
        store.ViewDialog = new View(RuntimeEnvironment.getApplication());
        store.ViewDialog.setVisibility(View.GONE);
        store.ViewDisabled = disabled;
        store.RequestForFullURL("http://127.0.0.1:8765/api/v2/" + path, (response, ctx, httpCode, errType, errVal) ->
                got.set(new Object[]{response, httpCode, errType}), JsonStore.RequestMethod.POST, "ViewDialog", true);
        assertEquals(View.VISIBLE, store.ViewDialog.getVisibility());
        assertFalse(disabled.isEnabled());
        waitFor(() -> got.get() != null);
        assertEquals(View.GONE, store.ViewDialog.getVisibility());
        assertTrue(disabled.isEnabled());
        return got.get();
    }

    @Test
    public void jsonStoreRepliesErrorsAndNoServer() {
        Button btn = new Button(RuntimeEnvironment.getApplication());
        // Account 111 gets a JSON body with a question field and code 200.
        Object[] ok = request("account/question", btn, "personalAccount", "111");
        assertEquals("Вопрос?", ((JSONObject) ok[0]).optString("question"));
        assertEquals(200, ok[1]);

        // For account 999 the response is null and the error text arrives in errType, from which
        // GetErrMessage reads the "error" field.
        Object[] err = request("account/question", btn, "personalAccount", "999");
        assertNull(err[0]);
        assertEquals("Лицевой счёт не найден", ServerErrorHandler.GetErrMessage((String) err[2], "error"));

        // Here the server's text sits one level deeper, under error.message. GetErrMessage2layer
        // finds it, while the one-layer lookup on the same string falls back to NO_SERVER.
        Object[] nested = request("counter/send", btn, "accountId", "1", "counterId", "15", "newValue", "9");
        assertEquals("Передаёт УК", ServerErrorHandler.GetErrMessage2layer((String) nested[2], "error", "message"));
        assertEquals(ServerErrorHandler.NO_SERVER, ServerErrorHandler.GetErrMessage((String) nested[2], "error"));

        // With the server stopped, the request still calls back, with a null response and an error
        // that reads as NO_SERVER. request also checks that the dialog and button are restored
        // even on this failure.
        server.stop(0);
        Object[] none = request("account/question", btn, "personalAccount", "111");
        assertNull(none[0]);
        assertEquals(ServerErrorHandler.NO_SERVER, ServerErrorHandler.GetErrMessage((String) none[2], "error"));
    }

    @Test
    public void jsonNumbers() throws Exception {
        // getDouble accepts a numeric string and a number and gives the default otherwise: "12.5"
        // gives 12.5 and 3 gives 3.0, while JSON null, the unparsable "x" and the missing "e" each
        // give -1.
        JSONObject json = new JSONObject("{\"a\":\"12.5\",\"b\":3,\"c\":null,\"d\":\"x\"}");
        assertEquals(Arrays.asList(12.5, 3.0, -1.0, -1.0, -1.0), Arrays.asList(JsonHandler.getDouble(json, "a", -1),
                JsonHandler.getDouble(json, "b", -1), JsonHandler.getDouble(json, "c", -1),
                JsonHandler.getDouble(json, "d", -1), JsonHandler.getDouble(json, "e", -1)));
        // getInt on the string "12.5" gives 12; on "x" it gives the default -1.
        assertEquals(12, JsonHandler.getInt(json, "a", -1));
        assertEquals(-1, JsonHandler.getInt(json, "d", -1));
    }
}
