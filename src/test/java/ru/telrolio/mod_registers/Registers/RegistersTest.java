/*
 * Checks RegistersActivity for one counter type. It covers the title, one card per counter with
 * zero-padded last readings and tariff rows, and the send flow with its local checks, confirmation
 * dialog and server reply. It also covers renaming, hiding disconnected counters and the torch
 * button in the action bar. Cards are rebuilt after a send, so the tests fetch them again through
 * card instead of keeping old views.
 */
package ru.telrolio.mod_registers.Registers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.mod_registers.R;
import ru.telrolio.mod_registers.Register;
import ru.telrolio.rosttech.ApiTestBase;

@RunWith(RobolectricTestRunner.class)
public class RegistersTest extends ApiTestBase {

    /**
     * Cards are the children of lay_reg in display order, so index 0 is the first counter shown.
     */
    private static View card(RegistersActivity act, int i) {
        return ((LinearLayout) act.findViewById(R.id.lay_reg)).getChildAt(i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void titleAndCardsWithServerValues() throws Exception {
        RegistersActivity act = openRegisters("1", "Вода");
        TextView title = act.getSupportActionBar().getCustomView().findViewById(ru.telrolio.jkh_lib.R.id.txt_title);
        assertEquals("Вода\nТестовый адрес", title.getText().toString());

        assertEquals(2, ((LinearLayout) act.findViewById(R.id.lay_reg)).getChildCount());
        View cold = card(act, 0);
        assertEquals("Холодная вода", text(cold, R.id.type));
        assertEquals("Номер: ХВ-1", text(cold, R.id.number));
        // Readings are padded to six integer digits with three decimals: 112.5 becomes
        // "000112.500".
        assertEquals("000112.500", text(cold.findViewById(R.id.value), R.id.val_last));
        assertEquals("Последние показания, м³", text(cold.findViewById(R.id.value), R.id.txt_last));
        assertEquals(View.GONE, cold.findViewById(R.id.txt_verifi_soon).getVisibility());
        assertEquals(View.GONE, cold.findViewById(R.id.txt_alredy_send).getVisibility());
        // A one-tariff counter hides the tariff label and the second and third value rows.
        assertEquals(View.GONE, cold.findViewById(R.id.value).findViewById(R.id.txt_tariff).getVisibility());
        assertEquals(View.GONE, cold.findViewById(R.id.value_n).getVisibility());
        View hot = card(act, 1);
        assertEquals("Ванная", text(hot, R.id.type));
        // The second card shows its local name "Ванная" in place of its type and flags a
        // verification due soon.
        assertEquals(View.VISIBLE, hot.findViewById(R.id.txt_verifi_soon).getVisibility());
    }

    @Test
    public void sendChecksThenSendsAndShowsItAsSent() throws Exception {
        RegistersActivity act = openRegisters("1", "Вода");
        View cold = card(act, 0);
        EditText entry = cold.findViewById(R.id.value).findViewById(R.id.val_curr);

        // Sending with nothing entered is refused before any request: the zero_counter toast
        // appears and the entry field gets an error.
        cold.findViewById(R.id.btn_send).performClick();
        assertEquals(act.getString(R.string.zero_counter), ShadowToast.getTextOfLatestToast());
        assertNotNull(entry.getError());

        // The difference from the last reading updates as text is typed: 170 - 112.5 = 57.5, shown
        // red. Sending it is refused with the too_match_counter toast.
        entry.setText("170");
        TextView diff = cold.findViewById(R.id.value).findViewById(R.id.val_diff);
        assertEquals("000057.500", diff.getText().toString());
        assertEquals(act.getColor(R.color.red), diff.getCurrentTextColor());
        cold.findViewById(R.id.btn_send).performClick();
        assertEquals(act.getString(R.string.too_match_counter), ShadowToast.getTextOfLatestToast());

        // the fifth success asks to rate the app
        StoreBase.SetObject(KeyValue.class, new KeyValue("rate_us", "3", "rate_us"), " KeyType = ? ", new String[]{"rate_us"});
        for (String value : new String[]{"120.5", "121"}) {
            entry = card(act, 0).findViewById(R.id.value).findViewById(R.id.val_curr);
            entry.setText(value);
            card(act, 0).findViewById(R.id.btn_send).performClick();
            // Each send needs confirming. The wait is for the success toast and for the cards to
            // be loaded again, and the toast is reset so the next pass waits for its own.
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> "Показания отправлены".equals(ShadowToast.getTextOfLatestToast()) && loaded(act.findViewById(R.id.lay_reg)));
            ShadowToast.reset();
        }
        // The last value sent, 121, appears in the already-sent line as "000121.000".
        assertTrue(text(card(act, 0), R.id.txt_alredy_send).endsWith("\nПоказания - 000121.000"));
        assertEquals(View.VISIBLE, card(act, 0).findViewById(R.id.txt_alredy_send).getVisibility());

        assertEquals(act.getString(ru.telrolio.jkh_lib.R.string.rate_us),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Accepting the rating dialog opens the app's market page.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals("market://details?id=ru.telrolio.rosttech", store.getDataString());
    }

    @Test
    public void sendErrorShowsServerMessage() throws Exception {
        RegistersActivity act = openRegisters("1", "Вода");
        ((EditText) card(act, 0).findViewById(R.id.value).findViewById(R.id.val_curr)).setText("100");
        card(act, 0).findViewById(R.id.btn_send).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Показания меньше предыдущих", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeTariffsNeedEveryEntry() throws Exception {
        RegistersActivity act = openRegisters("1", "Электроэнергия");
        View c = card(act, 0);
        // Three tariffs give three value rows labelled День, Ночь and Пик, each with its own last
        // reading.
        assertEquals("День", text(c.findViewById(R.id.value), R.id.txt_tariff));
        assertEquals("Ночь", text(c.findViewById(R.id.value_n), R.id.txt_tariff));
        assertEquals("Пик", text(c.findViewById(R.id.value_p), R.id.txt_tariff));
        assertEquals("000450.000", text(c.findViewById(R.id.value_n), R.id.val_last));
        ((EditText) c.findViewById(R.id.value).findViewById(R.id.val_curr)).setText("1200");
        ((EditText) c.findViewById(R.id.value_p).findViewById(R.id.val_curr)).setText("230");
        // One empty tariff entry fails the whole send, and only the empty field gets an error.
        c.findViewById(R.id.btn_send).performClick();
        assertEquals(act.getString(R.string.zero_counter), ShadowToast.getTextOfLatestToast());
        assertNotNull(((EditText) c.findViewById(R.id.value_n).findViewById(R.id.val_curr)).getError());
        assertNull(((EditText) c.findViewById(R.id.value_p).findViewById(R.id.val_curr)).getError());
    }

    @Test
    public void renameShowsAndStoresTheName() throws Exception {
        RegistersActivity act = openRegisters("1", "Вода");
        // The name typed in the dialog replaces the card's type label. It is stored as a
        // register_name KeyValue keyed by register id 11, the same kind of record the main
        // screen's block reads its names from.
        card(act, 0).findViewById(R.id.img_change_name).performClick();
        dialogEdit().setText("Дача");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Дача", text(card(act, 0), R.id.type));
        KeyValue kv = (KeyValue) StoreBase.GetObject(KeyValue.class, " Name = ? and KeyType = ? ", new String[]{"11", "register_name"});
        assertEquals("Дача", kv.Value);
    }

    @Test
    public void disconnectedCountersHideAndTheChoiceIsKept() throws Exception {
        // Gas has a disconnected counter, so chk_hide shows and starts checked. Only the working
        // card is listed; it reads "Передаёт УК" and has no send button.
        RegistersActivity act = openRegisters("1", "Газ");
        LinearLayout cards = act.findViewById(R.id.lay_reg);
        View chk = act.findViewById(R.id.chk_hide);
        assertTrue(chk.isShown());
        assertEquals(1, cards.getChildCount());
        assertEquals("Передаёт УК", text(card(act, 0), R.id.btn_send_txt));
        assertEquals(View.GONE, card(act, 0).findViewById(R.id.btn_send).getVisibility());
        // the server's values reach the card shown, though a hidden counter comes first
        assertEquals("000007.000", text(card(act, 0).findViewById(R.id.value), R.id.val_last));
        // Unchecking shows both cards, the disconnected one first with its shutdown cause, and
        // stores hideUnw as "0". The water screen, with no disconnected counter, does not show the
        // box.
        chk.performClick();
        assertEquals(2, cards.getChildCount());
        assertEquals("Причина отключения: Отключен", text(card(act, 0), R.id.btn_send_txt));
        assertEquals("0", ((KeyValue) StoreBase.GetObject(KeyValue.class, " KeyType = ? ", new String[]{"hideUnw"})).Value);

        RegistersActivity water = openRegisters("1", "Вода");
        assertFalse(water.findViewById(R.id.chk_hide).isShown());
    }

    @Test
    public void torchFollowsTheLampAndTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Reporting the flash feature and one camera makes the screen add the lamp button to the
        // action bar's right area.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        login("1", false);
        ActivityController<RegistersActivity> ctl = Robolectric.buildActivity(RegistersActivity.class,
                new Intent().putExtra("types", Register.Types.WATER)).setup();
        ViewGroup right = ctl.get().getSupportActionBar().getCustomView().findViewById(ru.telrolio.jkh_lib.R.id.lay_right);
        // The lamp turns the torch on. It stays on across recreate and goes off when the screen
        // pauses.
        right.getChildAt(0).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        ctl.recreate();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        ctl.pause();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void noLampWithoutFlash() {
        // Without the flash feature, lay_right has no lamp button.
        login("1", false);
        RegistersActivity act = Robolectric.buildActivity(RegistersActivity.class).setup().get();
        ViewGroup right = act.getSupportActionBar().getCustomView().findViewById(ru.telrolio.jkh_lib.R.id.lay_right);
        assertEquals(0, right.getChildCount());
    }
}
