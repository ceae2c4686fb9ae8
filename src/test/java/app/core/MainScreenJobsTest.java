package app.core;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;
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
import org.robolectric.shadows.ShadowDialog;

import app.ContentFragment;
import app.prefs.AutoProfileSwitch;
import app.prefs.PreferencesManager;
import app.timer.AutoTimer;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * MainActivity's own jobs (drawer, drawer header, start-up dialogs, reset to the wizard) against the receiver
 * stand-in, with the settings the setup wizard leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenJobsTest {

    private ReceiverStandIn receiver;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    private PreferencesManager prefs;

    @Before
    public void setUpAsTheWizardLeavesIt() throws Exception {
        AppUnderTest.reset();
        receiver = ReceiverStandIn.start();
        app = RuntimeEnvironment.getApplication();
        prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", DreamEpgConnection.getInstance().getDeviceInfoOrNull().mask);
        AppUnderTest.setupDone(prefs, "validated");
        EpgController.getOrCreateInstance(app).saveBouquetData(0, false, null);
    }

    @After
    public void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        receiver.close();
        if (EpgController.instance != null && EpgController.instance.database != null) {
            EpgController.instance.database.close();
        }
        AppUnderTest.awaitIdle();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(300);
    }

    /** C2: each drawer entry opens its screen; settings, help and feedback leave the app's screens. */
    @Test
    public void drawerOpensEachScreen() {
        start();
        java.util.Map<Integer, String> screens = new java.util.LinkedHashMap<>();
        screens.put(R.id.drawer_single, "app.epg.list.EpgSingleFragment");
        screens.put(R.id.drawer_timeline, "epg.timeline.TimelineFragment");
        screens.put(R.id.drawer_magazine, "epg.magazine.EpgMagazineFragment");
        screens.put(R.id.drawer_movie, "app.model.MovieFragment");
        screens.put(R.id.drawer_timer, "app.timer.TimerFragment");
        screens.put(R.id.drawer_control, "app.remote.ui.RemoteMode");
        screens.put(R.id.drawer_nowplaying, "app.nowplaying.NowPlayingMode");
        screens.put(R.id.drawer_zap, "app.zapper.ZapperFragment");
        screens.put(R.id.drawer_stream, "stream.StreamFragment");
        screens.put(R.id.drawer_bouquet, "app.list.BouquetListFragment");
        screens.put(R.id.drawer_screenshot, "screenshot.ScreenshotMode");
        screens.put(R.id.drawer_message, "app.remote.ui.MessageMode");
        screens.put(R.id.drawer_signal, "signal.SignalFragment");
        screens.put(R.id.drawer_info, "device.info.DeviceInfoFragment");
        screens.put(R.id.drawer_overview, "app.alvitra.AlviTraFragment");
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (java.util.Map.Entry<Integer, String> screen : screens.entrySet()) {
            choose(screen.getKey());
            ContentFragment shown = activity.getCurrentFragment(true);
            String title = String.valueOf(menu.findItem(screen.getKey()).getTitle());
            assertNotNull(title, shown);
            assertEquals(title, screen.getValue(), shown.getClass().getName());
            assertTrue(title, menu.findItem(screen.getKey()).isChecked());
            assertTrue(title, String.valueOf(activity.getSupportActionBar().getTitle()).length() > 0);
        }
        assertEquals(activity.getString(R.string.overview), String.valueOf(activity.getSupportActionBar().getTitle()));

        // the entries that leave the screen: settings and the online help
        shadowOf(app).clearNextStartedActivities();
        choose(R.id.drawer_settings);
        assertEquals(de.zenrotec.dreamepg.SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        choose(R.id.drawer_help);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.help_link), help.getDataString());

        // feedback: the user writes the message, the e-mail to the support goes to the mail app of their choice
        choose(R.id.drawer_feedback);
        Dialog support = await("support dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && activity.getString(R.string.menu_support)
                    .equals(dialogText(d, androidx.appcompat.R.id.alertTitle)) ? d : null;
        });
        firstEditText(support.getWindow().getDecorView()).setText("Hello support");
        ((androidx.appcompat.app.AlertDialog) support).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = await("mail chooser", () -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(String.valueOf(mail.getStringExtra(Intent.EXTRA_TEXT)).contains("Hello support"));
    }

    private static android.widget.EditText firstEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** C3: the drawer header shows the next timers and the receiver's power state, and switches it. */
    @Test
    public void drawerHeaderShowsUpcomingTimersAndPowerState() throws Exception {
        start();
        choose(R.id.drawer_timer);                        // the timer screen loads the receiver's timers
        await("timers loaded", () -> EpgController.getInstance(activity).getTimerList().isEmpty() ? null : true);
        openDrawer();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // the two next timers that have not ended, with their start times (their days when they start on another day)
        assertEquals(android.view.View.VISIBLE, nav.findViewById(R.id.layout_timer).getVisibility());
        assertEquals(timerRow("ARTE Journal"), text(nav, R.id.textview_timer));
        assertEquals(timerRow("Tatort"), text(nav, R.id.textview_timer2));

        // one profile: no profile spinner; the power spinner shows the receiver's state and switches it
        assertEquals(android.view.View.GONE, nav.findViewById(R.id.layout_profiles).getVisibility());
        android.widget.Spinner power = nav.findViewById(R.id.spinner_power);
        assertEquals(activity.getString(R.string.powerstate_on), String.valueOf(power.getSelectedItem()));
        assertTrue(webGet("/web/powerstate").contains("<e2instandby>false"));
        power.setSelection(1);                            // Standby
        await("receiver in standby", () -> webGet("/web/powerstate").contains("<e2instandby>true") ? true : null);
    }

    /**
     * P3: with a second receiver's profile, picking it in the drawer header's spinner makes it active and the timer
     * screen shows that receiver's timers. A profile whose box is off can't be picked: the error's "next" offers the
     * profiles (showProfileDialog), and "offline" there keeps the active profile and leaves the receivers alone.
     */
    @Test
    public void profileSpinnerSwitchesToTheOtherReceiverAndTheProfileDialogGoesOffline() throws Exception {
        // as on a device, the spinner reports a selection when it changes, at its next layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try (ReceiverStandIn bedroom = ReceiverStandIn.start()) {
            long in1h = System.currentTimeMillis() / 1000 + 3600;
            String added = webGet(bedroom, "/web/timeradd?sRef=1:0:19:283D:3FB:1:C00000:0:0:0:&begin=" + in1h + "&end="
                    + (in1h + 1800) + "&name=Bedroom");
            assertTrue(added, added.contains("True"));
            // two more profiles as the wizard stores them (other receivers, the cellar's is off), the first one active
            prefs.getEditor().putString("profile_list", "Wohnzimmer,Schlafzimmer,Keller")
                    .putString("profile_keys", "0,2,3").commit();
            prefs.setActiveProfileId(3);
            prefs.putString("profile_type", "Other");
            prefs.putString("edittext_host_internal", "127.0.0.1");
            prefs.putString("edittext_port_internal", "1");
            prefs.setActiveProfileId(2);
            prefs.putString("profile_type", "Other");
            AppUnderTest.connect(app, bedroom).putString("webif", prefs.getStringForProfile(0, "webif"));
            EpgController.getOrCreateInstance(app).saveBouquetData(2, false, null);
            prefs.setActiveProfileId(0);
            start();
            choose(R.id.drawer_timer);
            openSettledDrawer();
            android.widget.Spinner profiles = activity.findViewById(R.id.spinner_profile);
            profiles.setSelection(1);
            await("profile 2 active", () -> prefs.getActiveProfileId() == 2 ? true : null);
            await("its timers", () -> timerRows().contains("Bedroom") ? true : null);

            openSettledDrawer();
            profiles.setSelection(2);
            Dialog error = await("connection error", () -> dialogTitled(R.string.connection_error));
            ((androidx.appcompat.app.AlertDialog) error).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Dialog choice = await("profile dialog", () -> dialogTitled(R.string.change_profile_title));
            android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) choice).getListView();
            assertEquals(activity.getString(R.string.offline_title), String.valueOf(items.getAdapter().getItem(3)));
            shadowOf(items).performItemClick(3);
            await("offline", () -> prefs.profileFlag ? true : null);
            idle(100);
            assertEquals(activity.getString(R.string.offline), String.valueOf(activity.getSupportActionBar().getSubtitle()));
            assertEquals(3, profiles.getSelectedItemPosition());
            assertEquals(2, prefs.getActiveProfileId());
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private Dialog dialogTitled(int title) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && activity.getString(title).equals(dialogText(d, androidx.appcompat.R.id.alertTitle)) ? d : null;
    }

    /** The titles the timer screen's first tab shows. */
    private java.util.List<String> timerRows() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        android.view.ViewGroup list = activity.findViewById(R.id.viewpager_timer).findViewById(0);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.eventNameLabel));
        }
        return titles;
    }

    /** C8: the HTTP error of the last run is shown once at the start. */
    @Test
    public void lastHttpErrorIsShownOnce() {
        // with logging on (the setting the dialog depends on), as the last run left it
        prefs.putBoolean("logToFileNew", true);
        prefs.putString("HTTP_ERROR", "HTTP 401 Unauthorized: /web/timerlist");
        EpgController.instance = null;                     // a new process reads the settings anew
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.http_error_title), dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        assertTrue(dialogText(dialog, android.R.id.message).endsWith("HTTP 401 Unauthorized: /web/timerlist"));
        assertEquals(null, prefs.getString2("HTTP_ERROR", null));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(50);
        assertTrue(prefs.getBoolean2("ignore_http_error", false));
    }

    /** C7: a crash of the last run is offered for sending after the restart. */
    @Test
    public void crashOfTheLastRunIsReportedAfterRestart() {
        prefs.putString("LAST_CRASH", "java.lang.IllegalStateException: test crash\n\tat app.X.y(X.java:1)");
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.sendcrash_title), dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("", prefs.getString2("LAST_CRASH", ""));
        // "no": nothing is sent (yes/always hand the log to the licence server, an internet host)
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertTrue(!dialog.isShowing());
        assertTrue(!prefs.getPrefs().contains("sendCrashLog"));
    }

    /** C5: the first start after an update migrates the settings and shows the changelog. */
    @Test
    public void updateFromAnOldVersionMigratesAndShowsTheChangelog() {
        prefs.remove("v1200");
        prefs.remove("v8e");
        prefs.putBoolean("v440", true);
        prefs.putBoolean("v740", true);
        start();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            titles.add(dialogText(d, androidx.appcompat.R.id.alertTitle));
        }
        // the changelog, and (picons were off before) the offer to load picons from the receiver now
        assertEquals(java.util.List.of(activity.getString(R.string.picon_update_title),
                activity.getString(R.string.changelog_button)), titles);
        assertTrue(prefs.getBoolean2("v1200", false));
        assertTrue(prefs.getBoolean2("autoBackup", false));
        assertTrue(!prefs.getBoolean2("use_receiver", true));
    }

    /** C6: a licence that is not verified brings up the premium dialog and stays unverified. */
    @Test
    public void unverifiedLicenceShowsThePremiumDialog() {
        prefs.remove("validated");
        start();
        android.app.DialogFragment buy = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog");
        assertNotNull(buy);
        assertTrue(buy.getDialog().isShowing());
        assertEquals(activity.getString(R.string.install_msg), dialogText(buy.getDialog(), R.id.textView2));
        assertTrue(!prefs.getBoolean2("validated", false));
    }

    /** C4: a setup that is no longer complete sends MainActivity back to the wizard. */
    @Test
    public void setupResetWhileRunningGoesBackToTheWizard() {
        start();
        PreferencesManager.noBackupPrefs.edit().putBoolean("setup_complete", false).commit();
        prefs.putBoolean("setup_complete", false);
        shadowOf(app).clearNextStartedActivities();
        controller.pause().resume();
        idle(200);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(de.zenrotec.dreamepg.WizardActivityMaterial.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean2("v353", false));
        // once gone, the main screen no longer gets the app's events
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(!EpgController.getOrCreateInstance(app).listeners.contains(activity));
    }

    /** C9: autostart plays the chosen channel's stream from the receiver. */
    @Test
    public void autostartPlaysTheChosenChannel() {
        prefs.putBoolean("streaming_disabled", false);
        prefs.putString("edittext_host_streaming", "127.0.0.1");
        prefs.putString("edittext_port_streaming_service", String.valueOf(receiver.getStreamPort()));
        prefs.putString("edittext_port_streaming_movie", String.valueOf(receiver.getWebPort()));
        prefs.putBoolean("autostart_playback", true);
        prefs.putString("autoplay_channel", "1:0:19:2B66:3F3:1:C00000:0:0:0:");
        start();
        Intent play = await("player started", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && next.getComponent() != null && next.getComponent().getClassName().contains("permission")) next = shadowOf(app).getNextStartedActivity();
            return next;
        });
        // the player gets the receiver's stream of the chosen channel
        assertEquals(de.zenrotec.dreamepg.VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + receiver.getStreamPort() + "/1:0:19:2B66:3F3:1:C00000:0:0:0:", play.getDataString());
        assertEquals("ZDF HD", play.getStringExtra("title"));
    }

    /** C10: the Chromecast hint is shown once. */
    @Test
    public void castHintIsShownOnce() throws Exception {
        start();
        // the window has the focus, as on a device; the Cast framework (Google Play services, absent here) reports a
        // cast device through CastManager's state listener: MainActivity shows its hint once
        Object root = android.view.View.class.getMethod("getViewRootImpl").invoke(activity.getWindow().getDecorView());
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(root)).callWindowFocusChanged(true);
        idle(50);
        activity.onCastStateChanged(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.cast_hint_title), dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        dialog.dismiss();
        activity.onCastStateChanged(4);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    /** S3: without consent MainActivity asks for the data policy until it is accepted. */
    @Test
    public void dataPolicyIsAskedUntilAccepted() {
        prefs.putBoolean("data_policy_checked", false);
        start();
        android.app.DialogFragment policy = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("fragment_data_dialog");
        android.app.AlertDialog dialog = (android.app.AlertDialog) policy.getDialog();
        assertTrue(dialog.isShowing());
        // declining explains why it is needed and asks again
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.need_datapolicy_title), dialogText(explanation, androidx.appcompat.R.id.alertTitle));
        ((androidx.appcompat.app.AlertDialog) explanation).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        android.app.DialogFragment again = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("fragment_data_dialog");
        assertTrue(again != policy && again.getDialog().isShowing());
        assertTrue(!prefs.getBoolean2("data_policy_checked", false));
        ((android.app.AlertDialog) again.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(prefs.getBoolean2("data_policy_checked", false));
    }

    private static String dialogText(Dialog dialog, int id) {
        android.view.View view = dialog.findViewById(id);
        return view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText().toString() : null;
    }

    private String webGet(String path) {
        return webGet(receiver, path);
    }

    private static String webGet(ReceiverStandIn receiver, String path) {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + receiver.getWebPort() + path).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The drawer header's row of the next timer of the title: its start time if it starts today, else its day. */
    private String timerRow(String title) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (AutoTimer t : EpgController.getInstance(activity).getTimerList()) {
            if (title.equals(t.title) && new Date().before(t.endTime)) {
                boolean today = day.format(new Date()).equals(day.format(t.startTime));
                return new SimpleDateFormat(today ? "HH:mm" : "dd.MM.").format(t.startTime) + " - " + title;
            }
        }
        throw new AssertionError("no timer " + title);
    }

    /** The user opens the drawer, taps an entry, and the drawer closes. */
    private void choose(int itemId) {
        openDrawer();
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(androidx.core.view.GravityCompat.START, false);  // the closing drawer settles
        idle(300);
    }

    /** The user swipes the drawer open: while it settles, MainActivity brings its header up to date. */
    private void openDrawer() {
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.drawerToggle.onDrawerStateChanged(androidx.drawerlayout.widget.DrawerLayout.STATE_SETTLING);
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        idle(100);
    }

    /**
     * The user opens the drawer and picks once it has settled: the connection checks that MainActivity starts a second
     * after it resumes and after the drawer opens bring the header's profile spinner back to the active profile when
     * they end.
     */
    private void openSettledDrawer() {
        openDrawer();
        idle(1100);
        await("the drawer's connection check", () -> AutoProfileSwitch.checkRunning ? null : true);
    }

    private static String text(android.view.View parent, int id) {
        return String.valueOf(((android.widget.TextView) parent.findViewById(id)).getText());
    }

    private static void idle(long millis) {
        AppUnderTest.idle(millis);
    }

    private static <T> T await(String what, Supplier<T> value) {
        return AppUnderTest.await(what, value, 20_000);
    }
}
