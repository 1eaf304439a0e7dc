package ru.telrolio.core_lib.Store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request to the server, made off the main thread; the reply reaches the ArgumentProc on the
 * main thread.
 */
public class JsonStore {
    public enum RequestMethod { POST }

    /** 4: the parameters go as one JSON object in the body. */
    public int ParamType;
    /** Shown while the request runs. */
    public View ViewDialog;
    /** Disabled while the request runs. */
    public View ViewDisabled;

    private final Context ctx;
    private JSONObject params = new JSONObject();

    public JsonStore(Context ctx) {
        this.ctx = ctx;
    }

    /** Name/value pairs; replaces the parameters given before. */
    public void SetParams(String... pairs) {
        params = new JSONObject();
        AddParams(pairs);
    }

    /** Name/value pairs added to the parameters given before. */
    public void AddParams(String... pairs) {
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Sends the parameters to url. progressView names the field of the view that shows the
     * progress (ViewDialog); showProgress false leaves it as it is.
     */
    public void RequestForFullURL(final String url, final ArgumentProc proc, final RequestMethod method,
                                  String progressView, boolean showProgress) {
        final View dialog = showProgress ? ViewDialog : null;
        final View disabled = ViewDisabled;
        if (dialog != null) dialog.setVisibility(View.VISIBLE);
        if (disabled != null) disabled.setEnabled(false);
        final byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code = 0;
            String text;
            String message;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                c.setRequestMethod(method.name());
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                code = c.getResponseCode();
                message = c.getResponseMessage();
                text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
                c.disconnect();
            } catch (IOException e) {
                text = e.toString();
                message = e.getMessage();
            }
            final int httpCode = code;
            final String reply = text;
            final String errVal = message;
            main.post(() -> {
                if (dialog != null) dialog.setVisibility(View.GONE);
                if (disabled != null) disabled.setEnabled(true);
                JSONObject json = null;
                if (httpCode >= 200 && httpCode < 400) {
                    try {
                        json = new JSONObject(reply);
                    } catch (JSONException ignored) {
                    }
                }
                if (json != null) proc.Proc(json, ctx, httpCode, null, null);
                else proc.Proc(null, ctx, httpCode, reply, errVal);
            });
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
