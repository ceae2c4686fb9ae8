package de.zenrotec.dreamepg;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.alvitra.AlviTraFragment;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import enigma2.ReceiverStandIn;

/**
 * The program's start as a user meets it, against the receiver stand-in of stubs/receiver. With the settings the setup
 * wizard leaves, its last step starts the data update (BackgroundService) and MainActivity, whose start tab then lists
 * the receiver's bouquet with now and next events; without a finished setup MainActivity hands on to the wizard.
 * {@code -Dstart.print=true} prints what the start screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show the whole bouquet
public class StartTest {

    /**
     * Newest first, so teardown closes the activities in reverse order of opening.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void newProcess() {
        // a new process starts without the app's singletons; Robolectric keeps static fields from test to test
        AppUnderTest.reset();
    }

    @After
    public void leaveTheApp() throws Exception {
        // the wizard's welcome page leaves "dialog open" (EpgController.debugEnabled) set until the wizard is closed
        for (ActivityController<?> controller : opened) {
            // MainActivity and the wizard are closed through their lifecycle so the wizard's flag
            // is cleared before the next test.
            controller.pause().stop().destroy();
        }
        AppUnderTest.awaitIdle();
    }

    @Test
    public void startAfterSetupShowsTheReceiversBouquetWithNowAndNext() throws Exception {
        try (ReceiverStandIn receiver = ReceiverStandIn.start()) {
            Application app = RuntimeEnvironment.getApplication();
            // the wizard's pages: web interface (host, port, no login; the connection test detects the web interface
            // and loads the bouquets), streaming ports, data policy, picons off (FTP off with them)
            PreferencesManager prefs = AppUnderTest.connect(app, receiver);
            prefs.putString("webif", DreamEpgConnection.getInstance().getDeviceInfoOrNull().mask);
            EpgController.getOrCreateInstance(app).saveBouquetData(0, false, null);
            prefs.putBoolean("streaming_disabled", false);
            prefs.putString("edittext_host_streaming", "127.0.0.1");
            prefs.putString("edittext_port_streaming_service", String.valueOf(receiver.getStreamPort()));
            prefs.putString("edittext_port_streaming_movie", String.valueOf(receiver.getWebPort()));
            prefs.putString("port_transcoding", String.valueOf(receiver.getTranscodingPort()));
            prefs.putBoolean("data_policy_checked", true);
            prefs.putBoolean("check_usepicons", false);
            prefs.putBoolean("ftp_disabled", true);
            // set by MainActivity before it hands on to the wizard, and by the wizard's welcome page
            for (String done : new String[] {"v1200", "picon_update_themes_done", "movies_grouped", "v8e"}) {
                prefs.putBoolean(done, true);
            }

            // the picons page's "next": the wizard completes the setup, starts the data update and MainActivity
            open(WizardActivityMaterial.class, null).showDataUpdateDialog();
            // Started activities are taken off in order until MainActivity comes up; await waits
            // while the value is null.
            Intent main = await("MainActivity started", () -> {
                Intent next = shadowOf(app).getNextStartedActivity();
                return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            });
            // setup_complete is read from noBackupPrefs, not from the profile prefs.
            assertTrue(PreferencesManager.noBackupPrefs.getBoolean("setup_complete", false));
            Intent update = shadowOf(app).getNextStartedService();
            assertEquals(BackgroundService.class.getName(), update.getComponent().getClassName());
            // Robolectric does not run a started service by itself, so it is built here and given
            // start id 1.
            Robolectric.buildService(BackgroundService.class, update).create().startCommand(0, 1);
            MainActivity activity = open(MainActivity.class, main);
            // null keeps the wait going until the status reads "OK".
            await("data update done", () -> "OK".equals(prefs.getString2("updateStatus", "")) ? true : null);
            AlviTraFragment start = await("start tab filled", () -> {
                AlviTraFragment f = (AlviTraFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
                List<String[]> rows = f != null ? rows(f) : null;
                // Every row needs a now event other than the no-EPG text, so the wait ends only
                // once EPG for all four services has arrived.
                return rows != null && !rows.isEmpty() && rows.stream().allMatch(row -> !row[1].isEmpty()
                        && !row[1].equals(activity.getString(R.string.no_epg_data))) ? f : null;
            });

            String title = String.valueOf(activity.getSupportActionBar().getTitle());
            List<String> drawer = new ArrayList<>();
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    drawer.add(String.valueOf(menu.getItem(i).getTitle()));
                }
            }
            String bouquet = text(start.getView(), R.id.textview_bouquet);
            List<String[]> rows = rows(start);
            // Printing is off unless the system property is set.
            if (Boolean.getBoolean("start.print")) {
                System.out.println("Title:   " + title);
                System.out.println("Drawer:  " + String.join(" | ", drawer));
                System.out.println("Bouquet: " + bouquet + " (" + text(start.getView(), R.id.textview_now) + ")");
                for (String[] row : rows) {
                    System.out.println(String.format("  %-14s %-26s %-14s next: %s", row[0], row[1], row[2], row[3]));
                }
            }

            assertEquals(activity.getString(R.string.overview), title);
            assertEquals(activity.getString(R.string.overview), drawer.get(0));
            assertEquals("Favourites (TV)", bouquet);
            List<String> services = new ArrayList<>();
            for (String[] row : rows) {
                services.add(row[0]);
                assertFalse(row[0], row[1].isEmpty() || row[1].equals(activity.getString(R.string.no_epg_data)));
                // The now event's time reads like "20:15 - 21:00", the next one like "21:00 " and
                // its title.
                assertTrue(row[0], row[2].matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
                assertTrue(row[0], row[3].matches("\\d\\d:\\d\\d .+"));
            }
            assertEquals(List.of("Das Erste HD", "ZDF HD", "arte HD", "3sat HD"), services);
        }
    }

    @Test
    public void startWithoutSetupGoesToTheSetupWizard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        open(MainActivity.class, null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WizardActivityMaterial.class.getName(), next.getComponent().getClassName());

        WizardActivityMaterial wizard = open(WizardActivityMaterial.class, next);
        // Lets the wizard create its pages before the first one is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WizardActivityMaterial.currentPage);
        View firstPage = wizard.getPage(0).getFragment().getView();
        assertNotNull(firstPage);
        // The resource is trimmed before the comparison.
        assertTrue(texts(firstPage).get(0).startsWith(wizard.getString(R.string.welcome_to_dream_epg).trim()));
    }

    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(0, controller);
        return controller.get();
    }

    /** The rows of the shown page of the start tab: service, now event, its time, next event. */
    private static List<String[]> rows(AlviTraFragment start) {
        List<String[]> rows = new ArrayList<>();
        // Null until the pager exists; only the children laid out are read, hence the tall phone
        // in @Config.
        View page = start.pagerAdapter != null ? start.pagerAdapter.getCurrentPageView() : null;
        if (page instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) page;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                rows.add(new String[] {text(row, R.id.buttonPicon), text(row, R.id.eventNameLabel),
                        text(row, R.id.eventTimeLabel), text(row, R.id.textViewTitleNext)});
            }
        }
        return rows;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view reads as "".
        return view != null ? view.getText().toString() : "";
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only visible TextViews, depth-first in layout order, so the first entry is the page's
        // first visible text.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the main looper while the app's own executors work, until the value is there (60 s at most). */
    private static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        return AppUnderTest.await(what, value, 60_000);
    }
}
