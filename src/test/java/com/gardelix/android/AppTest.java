/*
 * Base class for end-to-end app tests under Robolectric. Before each test it starts local servers;
 * after each test it mimics the process ending by disconnecting the service's connection and
 * resetting the database helper singleton. Subclasses drive the screens through helpers such as
 * typeAndLogin and signIn, which use Host to launch activities and wait on background threads.
 */
package com.gardelix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import com.gardelix.android.database.LiveProfileDBHelper;
import com.gardelix.android.service.LiveProfileService;
import com.gardelix.android.ui.ContactListAdapter;
import com.gardelix.android.ui.MainActivity;
import com.gardelix.android.ui.SigninActivity;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServers;

/** A test of the app as a user runs it, against the stand-in servers started in this JVM. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
    /**
     * android-all holds a few of the platform's org.apache.http classes, which break httpclient 4.5's HTTPS in the
     * sandbox; a device targeting this SDK level gives the app the whole legacy library, as httpclient does here.
     */
    public static class Runner extends RobolectricTestRunner {
        /**
         * JUnit passes the test class here; the runner has no setup of its own beyond the class
         * loader override.
         */
        public Runner(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            // Excluding the package from Robolectric's instrumenting class loader makes the full
            // httpclient jar on the test classpath provide every org.apache.http class.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /**
     * All accounts made by account share this password, and signIn relies on that.
     */
    public static final String PASSWORD = "secret1";
    /**
     * Shared by all tests in the JVM, so addresses stay distinct across tests and runs within the
     * same process.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    protected StubServers servers;

    @Before
    public void startServers() {
        // A device's default host name verifier checks the certificate's names; the JVM's refuses every name.
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        // As the platform binds an app that targets Honeycomb MR1 or lower, its AsyncTasks run on the pool.
        AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A new set of servers per test, so accounts and crash reports from one test are not seen
        // by the next.
        servers = StubServers.start();
        // Flushes main-looper work queued while the application started, such as the service
        // binding, before a test begins.
        Host.idle();
    }

    /** The device ends the app's process between tests: its connection and its static state go with it. */
    @After
    public void endProcess() throws Exception {
        // The service may be unbound, in which case there is no connection to close.
        LiveProfileService s = LiveProfile.getApplication().getService();
        if (s != null) s.getConnection().disconnect();
        // The singleton is read through reflection because INSTANCE is not public; closing and
        // nulling it makes the next test open a fresh database helper.
        Field db = LiveProfileDBHelper.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        if (db.get(null) != null) ((LiveProfileDBHelper) db.get(null)).close();
        db.set(null, null);
    }

    /** A new e-mail address, unique in this JVM. */
    public static String email(String name) {
        return name + COUNT.incrementAndGet() + "@mail.example";
    }

    /** Makes an account on the stand-in; returns its PIN. */
    protected String account(String email) {
        // The password is always PASSWORD, so such an account works with signIn.
        return servers.createAccount(email, PASSWORD);
    }

    /** Types the credentials into the sign-in screen and taps Login; returns the screen. */
    protected SigninActivity typeAndLogin(String email, String password) {
        // The screen is launched with an empty intent, as when it is opened directly.
        SigninActivity a = Host.launch(SigninActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.account_username)).setText(email);
        ((EditText) a.findViewById(R.id.account_password)).setText(password);
        // The login runs off the main thread, so callers wait on the returned screen rather than
        // assuming the result is ready.
        a.findViewById(R.id.login).performClick();
        return a;
    }

    /** Signs in as a user would and opens the main screen it leads to. */
    protected MainActivity signIn(String email) throws Exception {
        SigninActivity a = typeAndLogin(email, PASSWORD);
        // The sign-in screen finishes only after login succeeds; the wait allows up to 20 seconds
        // for the network round trip.
        assertTrue("signed in", Host.waitFor(a::isFinishing, 20000));
        // Launches whatever activity the finished sign-in screen started, expected to be
        // MainActivity, so the cast throws otherwise.
        Activity main = Host.launchNext(a);
        return (MainActivity) main;
    }

    /** The replies the app's connection still waits for: the packet collectors registered on it. */
    protected static int collectors() {
        // Reads the private "collectors" field of the underlying connection; each pending
        // synchronous request adds one entry until it is cancelled.
        Collection<?> c = ReflectionHelpers.getField(LiveProfile.getApplication().getService().getConnection().getAdaptee(), "collectors");
        return c.size();
    }

    /** Waits until no thread started after {@code before} still runs the contact list adapter's code. */
    protected static boolean listThreadsEnd(Set<Thread> before) throws InterruptedException {
        // Compares every live thread with the snapshot, and a new thread counts while any frame of
        // its stack belongs to ContactListAdapter or its inner classes. Gives up after 5 seconds.
        return Host.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !before.contains(t.getKey())
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(ContactListAdapter.class.getName()))), 5000);
    }

    protected static Intent nextStarted(Activity a) {
        // Removes the intent from the shadow's queue, so a second call returns the next one or
        // null.
        return shadowOf(a).getNextStartedActivity();
    }
}
