/*
 * Sends a question as a JSON POST to the configured server's /api/ask on a new background thread
 * and reports exactly one outcome through the callback, either onAnswer with a non-empty trimmed
 * answer or onError. Both callbacks run on that worker thread, so callers must move to their own
 * thread themselves.
 */
package com.solveren.home;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** يبعت السؤال للسيرفر ويرجّع الرد للـ callback. */
public class AskClient {
    public interface Cb { void onAnswer(String text); void onError(); }

    public static void ask(final Context ctx, final String q, final Cb cb) {
        final String endpoint = Prefs.server(ctx) + "/api/ask";
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            boolean told = false;
            try {
                c = (HttpURLConnection) new URL(endpoint).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(15000); c.setReadTimeout(35_000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // JSONObject.quote escapes and wraps q, so a"b becomes {"q":"a\"b"}.
                byte[] payload = ("{\"q\":" + JSONObject.quote(q) + "}").getBytes("UTF-8");
                // The fixed length is the UTF-8 byte count, not the character count, so Arabic
                // text is sized correctly.
                c.setFixedLengthStreamingMode(payload.length);
                OutputStream os = c.getOutputStream();
                os.write(payload); os.flush(); os.close();
                int code = c.getResponseCode();
                String body = read(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
                // Only 200 counts as success; a 204 body is still read but reported as an error.
                if (code != 200) { told = true; cb.onError(); return; }
                // A missing or whitespace-only answer is treated as an error, and unparsable JSON
                // lands in the catch. A callback that throws is not reported a second time.
                String ans = new JSONObject(body).optString("answer", "").trim();
                told = true;
                if (ans.isEmpty()) cb.onError(); else cb.onAnswer(ans);
            } catch (Throwable t) { if (!told) cb.onError(); }
            finally { if (c != null) c.disconnect(); }
        }}).start();
    }

    /**
     * Returns an empty string for a null stream, which getErrorStream can give. Bytes are decoded
     * once at the end, so a multi-byte character split across 4096-byte chunks stays intact.
     */
    private static String read(InputStream s) throws Exception {
        if (s == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
        while ((n = s.read(buf)) > 0) b.write(buf, 0, n); s.close();
        return new String(b.toByteArray(), "UTF-8");
    }
}
