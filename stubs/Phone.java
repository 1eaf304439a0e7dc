/*
 * Builds MainActivity, follows the activity it started if it finished, and idles the looper for
 * about two seconds. It then prints the visible texts (hints in parentheses, buttons in brackets)
 * and saves a PNG; a finally block stops the server even if a step fails.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.telrolio.jkh_lib.Main.Main.MainActivity;

/**
 * STAND-IN for the phone, for the README's start command (not run by the test command): starts the
 * API stand-in on stubs/data.txt, then the app's launcher under Robolectric, lets it load, prints
 * the texts the screen shows and saves it as target/screen.png, then stops the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void start() throws Exception {
        HttpServer server = ApiServer.start(8765, Paths.get("stubs/data.txt"));
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (screen.isFinishing() && next != null)
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("== " + screen.getClass().getSimpleName());
            print(root);
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/screen.png");
        } finally {
            server.stop(0);
        }
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (!text.isEmpty()) System.out.println(v instanceof Button ? "[" + text + "]" : text);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
