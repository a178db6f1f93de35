/*
 * Checks that an uncaught exception is saved locally and sent to the crash report server only when
 * the application starts again.
 */
package com.gardelix.android.account;

import static org.junit.Assert.*;

import com.gardelix.android.AppTest;
import com.gardelix.android.Host;
import com.gardelix.android.LiveProfile;
import java.util.Map;
import org.junit.Test;

public class CrashReportTest extends AppTest {
    private Map<String, String> report(String text) {
        // Reads crashReports under the servers object's lock, so it does not race with server
        // threads that add reports.
        synchronized (servers) {
            // The first report whose stacktrace contains the text, or null; String.valueOf makes a
            // missing stacktrace the string "null" instead of throwing.
            return servers.crashReports.stream().filter(r -> String.valueOf(r.get("stacktrace")).contains(text)).findFirst().orElse(null);
        }
    }

    @Test
    public void uncaughtExceptionIsKeptAndPostedOnTheNextStart() throws Exception {
        // email makes the text unique, so a report from another test cannot match.
        String text = "crash of " + email("gil");
        Thread t = new Thread(() -> {
            throw new IllegalStateException(text);
        });
        // The thread dies from the exception, so the installed default uncaught exception handler
        // receives it; join waits for that.
        t.start();
        t.join();
        // Nothing is posted at crash time; the report is only kept.
        assertNull(report(text));
        LiveProfile.getApplication().onCreate(); // the next start of the app
        assertTrue(Host.waitFor(() -> report(text) != null, 10000));
        // The report carries the app's package name and version.
        assertEquals("com.gardelix.android", report(text).get("package_name"));
        assertEquals("1.0", report(text).get("package_version"));
    }
}
