/*
 * Checks the counters block on the main screen. After login, RegistersLentFragment loads the
 * account's registers and shows one chip per counter type present; a chip opens RegistersActivity
 * with that type. The block hides when there are no counters and reloads on the main screen's
 * swipe. The fragment also queues verification notices and shows them one at a time in a
 * NeedVerifyDlg dialog. It records each one shown as a RegisterShowDate and repeats a notice only
 * as the showAgainRules table expects.
 */
package ru.telrolio.mod_registers.Lent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;
import ru.telrolio.mod_registers.RegisterShowDate;
import ru.telrolio.rosttech.ApiTestBase;

@RunWith(RobolectricTestRunner.class)
public class RegistersLentTest extends ApiTestBase {

    private RegistersLentFragment lent(MainActivity main) {
        return (RegistersLentFragment) main.getSupportFragmentManager().findFragmentById(R.id.frag_lent);
    }

    /**
     * Logs in, builds MainActivity and waits for alrdyShowVrfy. The tests wait on this flag before
     * looking at registers or notices.
     */
    private MainActivity start(String account, boolean mosoblerc) {
        login(account, mosoblerc);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> lent(main).alrdyShowVrfy);
        return main;
    }

    private DialogFragment notice(MainActivity main) {
        return (DialogFragment) lent(main).getChildFragmentManager().findFragmentByTag("NeedVerifyDlg");
    }

    private String noticeText(MainActivity main) {
        return ((TextView) notice(main).getDialog().findViewById(R.id.txt)).getText().toString();
    }

    @Test
    public void chipsPerTypeOpenTheirRegistersAndAreStored() {
        // Account 1 has water, electricity and gas counters but no heating, so the warm chip stays
        // hidden.
        MainActivity main = start("1", false);
        RegistersLentView view = (RegistersLentView) lent(main).ViewLayer;
        assertTrue(view.water.isShown());
        assertTrue(view.electro.isShown());
        assertTrue(view.gas.isShown());
        assertFalse(view.warm.isShown());

        view.gas.findViewById(R.id.btn).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("ru.telrolio.mod_registers.Registers.RegistersActivity", opened.getComponent().getClassName());
        assertEquals(Register.Types.GAS, opened.getSerializableExtra("types"));

        // The loaded registers are written to StoreBase after the screen is shown, so the test
        // polls until all five of account 1 are stored.
        waitFor(() -> StoreBase.GetObjectList(Register.class, " accountId=? ", new String[]{"1"}).size() == 5);
    }

    @Test
    public void blockHiddenWithoutCounters() {
        MainActivity main = start("3", false);
        // Account 3 has no counters, so the whole fragment view is hidden rather than showing an
        // empty block.
        assertEquals(0, lent(main).Registers.size());
        assertFalse(lent(main).getView().isShown());
    }

    @Test
    public void swipeReloadsTheBlock() throws Exception {
        MainActivity main = start("1", false);
        // Emptying Registers and rebinding hides the block. The swipe on the main screen must then
        // load the five counters again, show the block and stop the refresh indicator.
        lent(main).Registers.clear();
        lent(main).Binding();
        assertFalse(lent(main).getView().isShown());
        SwipeRefreshLayout swipe = main.findViewById(ru.telrolio.rosttech.R.id.swipe);
        swipe(swipe);
        waitFor(() -> lent(main).Registers.size() == 5);
        assertTrue(lent(main).getView().isShown());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void noticesShowOneAtATimeAndAreStored() throws Exception {
        MainActivity main = start("1", false);
        // ЭЛ-3 expired, ГВ-2 expires within the month; ГЗ-4 is shut down, the others are far off
        assertEquals("Истекает срок поверки счётчика Горячего водоснабжения №ГВ-2", noticeText(main));
        // Showing a notice stores a RegisterShowDate found by serial number, with the notice's
        // status.
        RegisterShowDate shown = (RegisterShowDate) StoreBase.GetObject(RegisterShowDate.class, " serialNumber = ?", new String[]{"ГВ-2"});
        assertEquals("Истекает", shown.status);
        // a swipe while it is open opens no second one
        SwipeRefreshLayout swipe = main.findViewById(ru.telrolio.rosttech.R.id.swipe);
        swipe(swipe);
        // The list is emptied so the wait below sees the swipe's reload finish. After that second
        // load there is still one dialog and one notice queued, not a duplicate of either.
        lent(main).Registers.clear();
        waitFor(() -> lent(main).Registers.size() == 5);
        assertEquals(1, lent(main).getChildFragmentManager().getFragments().size());
        assertEquals(1, lent(main).VerificationsForShow.size());

        // Closing the dialog brings up the next queued notice, the expired ЭЛ-3. Closing that one
        // leaves no dialog and an empty queue.
        notice(main).getDialog().findViewById(R.id.img_close).performClick();
        waitFor(() -> notice(main) != null && notice(main).getDialog() != null && noticeText(main).contains("ЭЛ-3"));
        assertEquals("Истек срок поверки счётчика  №ЭЛ-3", noticeText(main));
        notice(main).getDialog().findViewById(R.id.img_close).performClick();
        waitFor(() -> notice(main) == null);
        assertEquals(0, lent(main).VerificationsForShow.size());
    }

    @Test
    public void noNoticesForSuppressedAccount() {
        // Account 2, logged in with mosoblerc set, has one register and gets no notice dialog.
        MainActivity main = start("2", true);
        assertEquals(1, lent(main).Registers.size());
        assertNull(notice(main));
    }

    /**
     * A negative count gives a date in the future; shown relies on this for verification dates
     * ahead of today.
     */
    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        return c.getTime();
    }

    /**
     * Seeds a notice as already shown for a serial, with its status and when it was shown. The
     * verification date is relative to today: -5 puts ЭЛ-3's five days past and 10 puts ГВ-2's ten
     * days ahead.
     */
    private static void shown(String serial, String status, Date showDate, int verificationInDays) {
        RegisterShowDate s = new RegisterShowDate();
        s.serialNumber = serial;
        s.status = status;
        s.showDate = showDate;
        s.verificationDate = daysAgo(-verificationInDays);
        StoreBase.SetObject(RegisterShowDate.class, s, " serialNumber = ?", new String[]{serial});
    }

    @Test
    public void showAgainRules() {
        // Only logs in; the MainActivity of each case is built after its records are seeded, so
        // the fragment sees them.
        login("1", false);
        Calendar lastYear = Calendar.getInstance();
        // December 31 of the previous year, so a case can have a last showing in an earlier year.
        lastYear.set(lastYear.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        Date today = new Date(), endOfLastYear = lastYear.getTime();
        // {ЭЛ-3 "Истек" last shown, ГВ-2 "Истекает" last shown, how many notices show}
        Object[][] cases = {
                {today, today, 0},
                {daysAgo(1), today, 1},
                {endOfLastYear, today, 1},
                {today, daysAgo(14), 1},
                {today, daysAgo(40), 1},
                {today, endOfLastYear, 1},
        };
        // Each case seeds both records, then builds a fresh MainActivity. Both counters are always
        // in Verifications, and the number shown is what is still queued plus the dialog if one is
        // open. Both shown today gives 0. ЭЛ-3 shown yesterday or last year gives 1, as does ГВ-2
        // shown 14 days ago, 40 days ago or last year.
        for (Object[] c : cases) {
            shown("ЭЛ-3", "Истек", (Date) c[0], -5);
            shown("ГВ-2", "Истекает", (Date) c[1], 10);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> lent(main).alrdyShowVrfy);
            assertEquals(2, lent(main).Verifications.size());
            int shownNow = lent(main).VerificationsForShow.size() + (notice(main) == null ? 0 : 1);
            assertEquals(c[0] + " / " + c[1], c[2], shownNow);
        }
    }

    @Test
    public void nameFallsBackToTheLocalOne() {
        StoreBase.Open(org.robolectric.RuntimeEnvironment.getApplication());
        // Stores a local name for register 11 as a register_name KeyValue before the block loads.
        StoreBase.SetObject(KeyValue.class, new KeyValue("11", "Кухня", "register_name"), " Name = ? and KeyType = ? ", new String[]{"11", "register_name"});
        MainActivity main = start("1", false);
        ArrayList<String> names = new ArrayList<>();
        // Each entry is id and Name, so the checks below see which name the block settled on for
        // each register.
        for (Register r : lent(main).Registers) names.add(r.id + ":" + r.Name);
        // 11: the server sends its serial number as the name; 12: its own name; 13: none and none stored
        assertTrue(names.toString(), names.contains("11:Кухня"));
        assertTrue(names.contains("12:Ванная"));
        assertTrue(names.contains("13:"));
    }
}
