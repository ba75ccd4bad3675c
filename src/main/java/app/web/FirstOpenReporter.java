/*
 * Posts a one-time analytics event from a background thread that the activity starts, and stores a
 * preference flag only after the server accepts it. The activity sets a static pending flag before
 * starting the thread, and this runnable always clears that flag in its finally block. A failed
 * attempt therefore leaves the preference unset, so a later launch tries again.
 */
package app.web;

import android.content.Context;
import android.util.Log;

import com.evvovo.app.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends the anonymous first-open event off the UI thread and only stores the local marker after HTTP 2xx. */
public final class FirstOpenReporter implements Runnable {
    public final MainActivity activity;

    public FirstOpenReporter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        HttpURLConnection httpConn = null;
        try {
            httpConn = (HttpURLConnection) new URL("https://appsite.example/analytics/mobile-app/first-open").openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setConnectTimeout(5_000);
            httpConn.setReadTimeout(5_000);
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] eventJsonBytes = "{\"app_version\":\"1.1.0\"}".getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length equal to the body's byte count, so the body
            // is streamed rather than buffered.
            httpConn.setFixedLengthStreamingMode(eventJsonBytes.length);
            try (OutputStream requestStream = httpConn.getOutputStream()) {
                requestStream.write(eventJsonBytes);
            }
            int status = httpConn.getResponseCode();
            // Only a 2xx status counts: a 500, for example, leaves the preference false and the
            // event is posted again next launch.
            boolean recordedHttp = status >= 200 && status < 300;
            httpConn.disconnect();
            // Already disconnected; nothing left to release below.
            httpConn = null;
            if (recordedHttp) {
                activity.getSharedPreferences("mobile_app_analytics", Context.MODE_PRIVATE).edit().putBoolean("first_open_recorded", true).apply();
            }
        } catch (IOException e) {
            Log.w("APPSITE", "Could not record the anonymous first-open event; it will retry on next launch.", e);
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            // Uses the same class monitor the activity holds while it checks and sets the flag, so
            // the cleared value is seen by the next check.
            synchronized (MainActivity.class) {
                MainActivity.firstOpenPending = false;
            }
        }
    }
}
