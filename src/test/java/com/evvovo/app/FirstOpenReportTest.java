/*
 * Checks that MainActivity reports its first open to the local analytics HTTPS server until that
 * server accepts it, and never reports again afterwards. A report runs on a named background
 * thread, and success is recorded in shared preferences. The static MainActivity.firstOpenPending
 * flag marks a report in flight; the test reads and writes it only under the MainActivity class
 * lock. Order matters: any earlier report is awaited, then a launch with no server must fail, and
 * only then is the server started.
 */
package com.evvovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.AnalyticsServer;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the first-open report, posted over HTTPS to the analytics stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FirstOpenReportTest {
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the flag under the same class lock the test holds when it writes it, so each read sees
     * the last write made under that lock.
     */
    private static boolean pending() {
        synchronized (MainActivity.class) {
            return MainActivity.firstOpenPending;
        }
    }

    /** Waits for the report thread of this or an earlier launch to end. */
    private static void awaitReport() throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, which is about 10 seconds. If the flag is still
        // set after that, the assert fails.
        for (int i = 0; i < 200 && pending(); i++) {
            Thread.sleep(50);
        }
        assertFalse("the first-open report did not end", pending());
    }

    private static boolean recorded(MainActivity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("mobile_app_analytics", Context.MODE_PRIVATE);
        return preferences.getBoolean("first_open_recorded", false);
    }

    /**
     * Checks all live threads for one named as the report thread. This is how the test tells that
     * a launch started no report.
     */
    private static boolean reportThreadRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("appsite-first-open"));
    }

    @Test
    public void firstOpenIsPostedUntilTheServerTakesItThenNeverAgain() throws Exception {
        // A report started by an earlier launch in the same JVM may still be running, so it must
        // end before the offline launch.
        awaitReport();
        MainActivity offline = launch();
        awaitReport();
        // No server is listening yet, so the report fails and the preference stays false.
        assertFalse(recorded(offline));

        // Both system properties must be set, or reading the password throws NullPointerException
        // before the server starts.
        try (AnalyticsServer server = new AnalyticsServer(System.getProperty("stub.keystore"),
                System.getProperty("stub.password").toCharArray())) {
            // Setting the flag by hand mimics a report already in flight. The launch must then
            // leave the flag set and start no report thread.
            synchronized (MainActivity.class) {
                MainActivity.firstOpenPending = true;
            }
            MainActivity whilePending = launch();
            assertTrue(pending());
            assertFalse(reportThreadRuns());
            synchronized (MainActivity.class) {
                MainActivity.firstOpenPending = false;
            }
            // No thread would clear the flag here, so it is reset by hand before the real launch.
            assertFalse(recorded(whilePending));

            MainActivity first = launch();
            awaitReport();
            // Exactly one event arrives, and its app_version matches the version the app reports.
            assertEquals(1, server.firstOpenEvents.size());
            assertEquals("1.1.0", server.firstOpenEvents.get(0).getString("app_version"));
            assertTrue(recorded(first));

            // Once the report is recorded, a later launch leaves the flag unset straight away and
            // posts nothing more.
            launch();
            assertFalse(pending());
            awaitReport();
            assertEquals(1, server.firstOpenEvents.size());
        }
    }
}
