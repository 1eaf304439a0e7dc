package ru.telrolio.rosttech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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
        assertTrue(first.isFinishing());
        RosttechAddAccActivity add = next(first);

        ((EditText) add.findViewById(R.id.edt_account)).setText("111");
        add.findViewById(R.id.btn_restore).performClick();
        TextView question = add.findViewById(R.id.txt_question);
        waitFor(() -> question.getText().length() > 0);
        assertEquals("Вопрос?", question.getText().toString());

        ((EditText) add.findViewById(R.id.edt_answer)).setText("ответ");
        add.findViewById(R.id.btn_enter).performClick();
        waitFor(add::isFinishing);
        MainActivity main = next(add);
        View block = main.findViewById(ru.telrolio.mod_registers.R.id.chip);
        waitFor(() -> block.isShown());
    }
}
