/*
 * Drives the counter history screens from the registers screen. openHistory opens the registers
 * for a chip, clicks a card's history button, and waits until the list has rows and the load
 * indicator is gone. Clicking a dated month opens HistoryMonthActivity with that month's readings.
 * Both screens cache their rows in StoreBase under their own counterId keys, which cached reads
 * back, and when offline they list that cache and toast the error.
 */
package ru.telrolio.mod_registers.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.RegHistory;
import ru.telrolio.mod_registers.Registers.RegistersActivity;
import ru.telrolio.rosttech.ApiTestBase;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ApiTestBase {

    private static HistoryActivity openHistory(String chip, int card) throws Exception {
        RegistersActivity regs = openRegisters("1", chip);
        ((LinearLayout) regs.findViewById(R.id.lay_reg)).getChildAt(card).findViewById(R.id.btn_history).performClick();
        HistoryActivity act = next(regs);
        waitFor(() -> rows(act).getCount() > 0 && act.findViewById(R.id.load).getVisibility() == View.GONE);
        return act;
    }

    /**
     * ListView creates its row views only during layout, so the list is measured and laid out at
     * 480×2000 before getCount and getChildAt are used.
     */
    private static ListView rows(HistoryActivity act) {
        ListView list = act.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * The screens put their title in the action bar's custom view: the screen's heading, a line
     * break, then the counter's type and serial.
     */
    private static String title(HistoryActivity act) {
        return ((TextView) act.getSupportActionBar().getCustomView().findViewById(ru.telrolio.jkh_lib.R.id.txt_title)).getText().toString();
    }

    private static int cached(String key) {
        return StoreBase.GetObjectList(RegHistory.class, " counterId=? ", new String[]{key}).size();
    }

    @Test
    public void monthsThenTheReadingsOfAMonthEachCachedUnderItsKey() throws Exception {
        HistoryActivity act = openHistory("Вода", 0);
        assertEquals("История показаний\nХолодная вода №ХВ-1", title(act));
        assertEquals(2, rows(act).getCount());
        View month = rows(act).getChildAt(0);
        Calendar two = Calendar.getInstance();
        two.add(Calendar.MONTH, -2);
        // The expected text is the month two months back, formatted with the standalone month name
        // and the year in the default locale.
        String monthName = new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(two.getTime());
        assertEquals(monthName, ((TextView) month.findViewById(R.id.txt_dt)).getText().toString());
        // Differences are shown with three decimals, so 12.5 reads "разн. 12.500".
        assertEquals("разн. 12.500", ((TextView) month.findViewById(R.id.txt_diff)).getText().toString());
        assertEquals(View.VISIBLE, month.findViewById(R.id.img_arrow).getVisibility());
        assertEquals(View.GONE, month.findViewById(R.id.txt_end_tarif).getVisibility());
        assertEquals(View.GONE, rows(act).getChildAt(1).findViewById(R.id.img_arrow).getVisibility());
        // a month sent without a date names no month to open
        RegHistory undated = new RegHistory();
        undated.detailCnt = 2;
        act.HistoryArr.add(undated);
        act.Binding();
        rows(act).getChildAt(2).performClick();
        assertNull(shadowOf(act).getNextStartedActivity());

        // Clicking the first month starts HistoryMonthActivity, whose title is "За" plus that same
        // month name, and its rows show no arrow.
        month.performClick();
        HistoryActivity detail = next(act);
        assertTrue(detail instanceof HistoryMonthActivity);
        waitFor(() -> rows(detail).getCount() == 2);
        assertEquals("За " + monthName + "\nХолодная вода №ХВ-1", title(detail));
        assertEquals("разн. 2.500", ((TextView) rows(detail).getChildAt(0).findViewById(R.id.txt_diff)).getText().toString());
        assertEquals(View.GONE, rows(detail).getChildAt(0).findViewById(R.id.img_arrow).getVisibility());

        // The month screen caches under the counter id, "M" and its Month field. The month list
        // (under "11") and the month's readings therefore each keep their own two rows.
        String monthKey = "11M" + ((HistoryMonthActivity) detail).Month;
        waitFor(() -> cached("11") == 2 && cached(monthKey) == 2);

        // without the server: the cached rows, the error's toast
        server.stop(0);
        // A new month screen is built from the same intent after the server stops. It toasts
        // NO_SERVER yet still lists the two cached rows.
        HistoryActivity offline = Robolectric.buildActivity(HistoryMonthActivity.class, detail.getIntent()).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ServerErrorHandler.NO_SERVER, ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(offline).getCount());
    }

    @Test
    public void swipeAsksAgainAndTariffsAreBrokenDown() throws Exception {
        HistoryActivity act = openHistory("Электроэнергия", 0);
        // Emptying HistoryArr and rebinding clears the list, so the two rows counted after the
        // swipe can only come from a fresh load.
        act.HistoryArr.clear();
        act.Binding();
        swipe((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) act.findViewById(R.id.list).getParent());
        waitFor(() -> rows(act).getCount() == 2);
        View row = rows(act).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_end_tarif).getVisibility());
        // For a tariffed counter, txt_end_tarif lists one line per tariff, each with grouping
        // separators and three decimals in the default locale: 1100, 450 and 220.
        assertEquals(String.format(Locale.getDefault(), "%,.3f\n%,.3f\n%,.3f\n", 1100.0, 450.0, 220.0),
                ((TextView) row.findViewById(R.id.txt_end_tarif)).getText().toString());
    }

    @Test
    public void unknownRegisterClosesTheScreen() {
        // An intent with a register id that matches no stored register makes the screen finish at
        // once.
        HistoryActivity act = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("register_id", "404")).setup().get();
        assertTrue(act.isFinishing());
    }
}
