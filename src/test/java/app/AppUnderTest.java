package app;

import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowLooper;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.prefs.AutoProfileSwitch;
import app.prefs.PreferencesManager;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.SettingsActivity;
import enigma2.ReceiverStandIn;
import stream.StreamFragment;

/** What the tests share: the app started anew against the receiver stand-in, and waiting for the app's work. */
public final class AppUnderTest {

    private static final String[] APP_PACKAGES = {"app.", "de.zenrotec.", "epg.", "callbacks.", "device.", "hbbtv.",
            "intro.", "media.", "model.", "notification.", "pages.", "picon.", "scan.", "signal.", "stream.", "vlc."};

    private AppUnderTest() {
    }

    /** As a new process: the app's singletons are built anew (Robolectric keeps static fields from test to test). */
    public static void reset() {
        EpgController.instance = null;
        EpgController.currentHost = null;
        TaskManager.instance = null;
        DreamEpgConnection.instance = null;
        PreferencesManager.instance = null;
        PreferencesManager.prefs = null;
        AutoProfileSwitch.instance = null;
        StreamFragment.androidTv = null;
    }

    /** The settings of the wizard's web-interface page for the stand-in: its host and port, no https, no login. */
    public static PreferencesManager connect(Context app, ReceiverStandIn receiver) {
        PreferencesManager prefs = PreferencesManager.init(app);
        prefs.putString("edittext_host_internal", "127.0.0.1");
        prefs.putString("edittext_port_internal", String.valueOf(receiver.getWebPort()));
        prefs.putBoolean("check_https_internal", false);
        prefs.putBoolean("check_useauthentication_internal", false);
        return prefs;
    }

    /**
     * The rest of what the wizard leaves: data policy accepted, picons and FTP off, setup complete, and the one-time
     * notes and migrations of MainActivity's start done (with more such flags a test names).
     */
    public static void setupDone(PreferencesManager prefs, String... moreDone) {
        prefs.putBoolean("data_policy_checked", true);
        prefs.putBoolean("check_usepicons", false);
        prefs.putBoolean("ftp_disabled", true);
        prefs.putBoolean("setup_complete", true);
        PreferencesManager.noBackupPrefs.edit().putBoolean("setup_complete", true).commit();
        for (String done : new String[] {"v1200", "picon_update_themes_done", "movies_grouped", "v350", "v8e"}) {
            prefs.putBoolean(done, true);
        }
        for (String done : moreDone) {
            prefs.putBoolean(done, true);
        }
    }

    /** Taps the header of the fragment in the settings, as the user does on a phone; returns the screen it opens. */
    public static PreferenceFragment openHeader(SettingsActivity settings, String fragment) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (fragment.equals(((PreferenceActivity.Header) list.getAdapter().getItem(i)).fragment)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle(100);
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference of the key in the fragment's list. */
    public static void tapPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Lets the main looper run for a while, its clock going along with the real one. */
    public static void idle(long millis) {
        long until = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < until);
    }

    /** Runs the main looper until the condition holds; a time-out tells what the state was. */
    public static void waitFor(BooleanSupplier done, long timeoutMillis, Supplier<Object> state) {
        long until = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out " + state.get());
            }
            idle(20);
        }
        idle(20);
    }

    /** Runs the main looper until the value is there. */
    public static <T> T await(String what, Supplier<T> value, long timeoutMillis) {
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; ) {
            idle(20);
            T result = value.get();
            if (result != null) {
                return result;
            }
        }
        fail("timed out waiting for: " + what);
        return null;
    }

    /**
     * Waits (at most 20 s) until no other thread has been running the app's code for a while: a task runner or list
     * load that goes on into the next test finds the singletons that test reset and builds them on the old context.
     * So does a task a {@link java.util.Timer} has yet to run, e.g. MainActivity's connection check a second after it
     * resumes or its drawer opens: its thread waits with a time-out then, with no app code on its stack. Such timers
     * are waited for 2 s at most, as one that repeats (the signal screen's refresh) never ends.
     */
    public static void awaitIdle() throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        long timersUntil = System.currentTimeMillis() + 2000;
        for (int quiet = 0; quiet < 4 && System.currentTimeMillis() < until; Thread.sleep(50)) {
            quiet = busy(System.currentTimeMillis() < timersUntil) ? 0 : quiet + 1;
        }
    }

    private static boolean busy(boolean timers) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (timers && frame.getClassName().equals("java.util.TimerThread")
                        && thread.getKey().getState() == Thread.State.TIMED_WAITING) {
                    return true;
                }
                for (String app : APP_PACKAGES) {
                    if (frame.getClassName().startsWith(app)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
