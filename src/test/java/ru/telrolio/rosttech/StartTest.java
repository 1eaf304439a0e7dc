/*
 * End-to-end checks of starting the app against the local server's data. A user without an account
 * is sent from the main screen to the add-account screen, fetches the security question, answers
 * it and lands on the main screen with the counters chip. Empty fields or a wrong answer store no
 * account. A logged-in user opens the about screen from the menu. Expected strings such as
 * "Вопрос?" and the refusal text must match the data file and the server's replies.
 */
package ru.telrolio.rosttech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.jkh_lib.Main.Main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ApiTestBase {

    @Test
    public void newUserAddsAccountAndSeesCounters() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no current account, MainActivity finishes at once and starts the add-account
        // screen, which next then builds.
        assertTrue(first.isFinishing());
        RosttechAddAccActivity add = next(first);

        ((EditText) add.findViewById(R.id.edt_account)).setText("111");
        add.findViewById(R.id.btn_restore).performClick();
        TextView question = add.findViewById(R.id.txt_question);
        // The question comes back from the server on another thread, so waitFor keeps running the
        // looper until the text is set.
        waitFor(() -> question.getText().length() > 0);
        assertEquals("Вопрос?", question.getText().toString());

        ((EditText) add.findViewById(R.id.edt_answer)).setText("ответ");
        add.findViewById(R.id.btn_enter).performClick();
        // A correct answer finishes the add screen, which then starts MainActivity.
        waitFor(add::isFinishing);
        MainActivity main = next(add);
        View block = main.findViewById(ru.telrolio.mod_registers.R.id.chip);
        // The chip only becomes shown once the counter list has loaded.
        waitFor(() -> block.isShown());
    }

    @Test
    public void wrongAnswerAndEmptyFieldsAddNothing() throws Exception {
        RosttechAddAccActivity add = next(Robolectric.buildActivity(MainActivity.class).setup().get());
        EditText account = add.findViewById(R.id.edt_account);
        add.findViewById(R.id.btn_restore).performClick();
        // Restore pressed with an empty account number sets the need_fill error on that field.
        assertEquals(add.getString(R.string.need_fill), account.getError().toString());
        account.setText("111");
        add.findViewById(R.id.btn_enter).performClick();
        // Enter with no answer marks the answer field and makes no request, so no toast appears.
        assertNotNull(((EditText) add.findViewById(R.id.edt_answer)).getError());
        assertNull(ShadowToast.getLatestToast());

        ((EditText) add.findViewById(R.id.edt_answer)).setText("нет");
        add.findViewById(R.id.btn_enter).performClick();
        // A wrong answer reaches the server, which replies 403 with this message; the app shows it
        // as a toast and keeps the screen open.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Неверный ответ на контрольный вопрос", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Nothing was stored, so a fresh MainActivity still finishes straight away.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void launcherWithAccountAndTheAboutScreen() throws Exception {
        // Storing account "1" as current keeps MainActivity open instead of sending the user to
        // add an account.
        login("1", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(ru.telrolio.mod_registers.R.id.chip));
        shadowOf(main).clickMenuItem(R.id.menu_about);
        RostTechAboutActivity about = next(main);
        TextView version = about.findViewById(R.id.txt_version);
        assertEquals("Версия 4.13.17", version.getText().toString());
        // The label is expected to be the first child of the version text's parent.
        assertEquals("Счётчики", ((TextView) ((ViewGroup) version.getParent()).getChildAt(0)).getText().toString());
        TextView title = about.getSupportActionBar().getCustomView().findViewById(R.id.txt_title);
        assertEquals("О программе", title.getText().toString());
        assertEquals(about.getColor(R.color.black_nms), title.getCurrentTextColor());
    }
}
