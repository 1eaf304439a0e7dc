/*
 * Gives Robolectric tests a new local HTTP server, loaded from the tests' data file, before each
 * test and stops it afterwards. The static helpers drive the app the way a user would. login
 * writes an account and the current-account marker into the store. openRegisters builds the main
 * screen, waits for registers, clicks a chip and follows the started activity through next.
 * waitFor keeps running the main looper, so replies posted from network threads get delivered.
 * Tests that need an existing account call login before building MainActivity, as openRegisters
 * does.
 */
package ru.telrolio.rosttech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_registers.Register;
import ru.telrolio.mod_registers.Registers.RegistersActivity;
import stubs.ApiServer;

/**
 * Starts the API stand-in on the tests' own data (src/test/resources/api_data.txt) for each test.
 */
public abstract class ApiTestBase {
    /**
     * Set in startServer and stopped in stopServer, so each test gets a server that has reread the
     * data file, without readings added by earlier tests.
     */
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The field is static and outlives the test instance, so a current account left by an
        // earlier test is cleared here.
        LocalDataManager.accountId = null;
        // The port is fixed, so stopServer's stop(0) frees it for the next test's start to bind
        // again.
        server = ApiServer.start(8765, Paths.get("src/test/resources/api_data.txt"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Makes the account the current one, as adding it does. */
    public static void login(String accountId, boolean mosoblerc) {
        // The store is opened on the Robolectric application before any of the writes below.
        StoreBase.Open(RuntimeEnvironment.getApplication());
        String[] key = {accountId};
        Account acc = new Account();
        acc.accountId = accountId;
        acc.PersonalAccount = "111";
        acc.Description = "Тестовый адрес";
        StoreBase.SetObject(Account.class, acc, " accountId = ? ", key);
        AccountOtherInfo info = new AccountOtherInfo();
        info.accountId = accountId;
        info.is_mosoblerc = mosoblerc;
        StoreBase.SetObject(AccountOtherInfo.class, info, " accountId = ? ", key);
        // Records the account as current in the store as well as in the static field set below, so
        // code reading either source sees it.
        StoreBase.SetObject(KeyValue.class, new KeyValue(LocalDataManager.CURRENT_ACCOUNT, accountId,
                LocalDataManager.CURRENT_ACCOUNT), " KeyType = ? ", new String[]{LocalDataManager.CURRENT_ACCOUNT});
        LocalDataManager.accountId = accountId;
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second limit; once it passes, assertTrue fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the queued main-thread tasks, then sleeps 10 ms so background threads can post
            // their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle after the condition holds, to run tasks posted along with the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's swipe: the layout's refresh listener, as the layout calls it. */
    public static void swipe(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // Reads the layout's private listener field by reflection and calls it after switching the
        // spinner on, as a real pull does; if no field has that name, getDeclaredField throws
        // NoSuchFieldException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** The registers screen of the chip with that text, opened as the user does from the main screen. */
    public static RegistersActivity openRegisters(String account, String chip) throws ClassNotFoundException {
        login(account, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the main screen's loading has stored at least one register for the account,
        // so the chips exist before they are searched.
        waitFor(() -> StoreBase.GetObjectList(Register.class, " accountId=? ", new String[]{account}).size() > 0);
        ArrayList<View> chips = new ArrayList<>();
        // Collects the views whose text matches chip; chips.get(0) clicks the first one and throws
        // IndexOutOfBoundsException if none matched.
        main.getWindow().getDecorView().findViewsWithText(chips, chip, View.FIND_VIEWS_WITH_TEXT);
        chips.get(0).performClick();
        RegistersActivity act = next(main);
        // Then waits until no card in lay_reg still shows its loading indicator.
        waitFor(() -> loaded(act.findViewById(ru.telrolio.mod_registers.R.id.lay_reg)));
        return act;
    }

    /** No card is loading. */
    public static boolean loaded(ViewGroup cards) {
        // Each child is expected to hold a view with id load; a child without one gives null and a
        // NullPointerException. An empty group counts as loaded.
        for (int i = 0; i < cards.getChildCount(); i++)
            if (cards.getChildAt(i).findViewById(ru.telrolio.mod_registers.R.id.load).getVisibility() == View.VISIBLE) return false;
        return true;
    }

    /** The first EditText of the latest dialog. */
    public static EditText dialogEdit() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null if there is
     * none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Presses a button of the latest dialog. */
    public static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs what the click posted to the main thread, for example the dialog's
        // dismissal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // Takes the next recorded start intent off Robolectric's queue; if nothing was started it
        // is null and getComponent throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Builds the named class with the same intent, so its extras reach the new activity; setup
        // takes it through create, start and resume.
        ActivityController<T> ctl = Robolectric.buildActivity(cls, intent);
        return ctl.setup().get();
    }
}
