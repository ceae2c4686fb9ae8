package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.dialogs.DataUpdateDialog;
import app.model2.ServiceBouquet;
import app.prefs.PreferencesManager;
import app.tasks.DataUpdateFinishedTask;
import app.tasks.LicenseCheckTask;
import app.tasks.TaskManager;
import app.timer.TimerScreenTestBase;
import de.zenrotec.dreamepg.AlarmManagerReceiver;
import de.zenrotec.dreamepg.AlarmReceiver;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.DownloadService;
import de.zenrotec.dreamepg.NotificationAlarmReceiver;
import de.zenrotec.dreamepg.premium.R;

/**
 * Background work and its notifications (jobs N1-N4, N6-N9): the data update chosen in the update dialog, the
 * scheduled auto update, cancelling an update from its notification, the "recording in progress" notification, the
 * download service, the rescheduling after a reboot and the licence check, against the receiver stand-in with the settings the setup wizard leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BackgroundJobsTest extends TimerScreenTestBase {

    private static final String PHOENIX = "1:0:19:285B:401:1:C00000:0:0:0:"; // only in the bouquet "Nachrichten"

    private Application app;
    private PreferencesManager prefs;

    @Before
    public void bouquetsAsTheWizardLeavesThem() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferencesManager.init(app);
        // Saves the bouquets as the wizard does, so each test starts with them stored.
        EpgController.getOrCreateInstance(app).saveBouquetData(0, false, null);
        // The flag is static and outlives a test, so an update left running elsewhere would fool
        // the waits on it.
        BackgroundService.updating = false;
        // Clears the list of started services, so the service checks below only see what this test
        // started.
        shadowOf(app).clearStartedServices();
    }

    /** N1, N8: menu "update data", only the EPG of one bouquet chosen; the service loads that bouquet's EPG. */
    @Test
    public void manualUpdateLoadsTheEpgOfTheChosenBouquet() {
        pick(R.id.menu_updatedata);
        DataUpdateDialog dialog = (DataUpdateDialog) activity.getFragmentManager().findFragmentByTag("fragment_dataupdate_dialog");
        assertNotNull(dialog);
        // Unchecks every kind of data except the EPG, so only EPG loading is left to check.
        for (CheckBox box : new CheckBox[] {dialog.timerCheck, dialog.moviesCheck, dialog.movieLocationsCheck,
                dialog.tagsCheck, dialog.providerCheck, dialog.coverCheck, dialog.bouquetsCheck}) {
            set(box, false);
        }
        // The map pairs each bouquet with its checkbox. Only "Nachrichten" stays checked.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) dialog.bouquetChecks).entrySet()) {
            set((CheckBox) e.getValue(), "Nachrichten".equals(((ServiceBouquet) e.getKey()).getTitle()));
        }
        assertTrue(dialog.epgCheck.isChecked());
        // ZDF HD may already have events from the setup, so the check compares counts rather than
        // expecting zero.
        int zdfBefore = events(ZDF);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);

        // Robolectric only records a started service, so the test builds the service itself from
        // the recorded intent.
        Intent update = startedService(BackgroundService.class);
        assertTrue(update.getBooleanExtra("UPDATE_EPG", false));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(update.getBooleanExtra("UPDATE_TIMER", true));
        BackgroundService service = Robolectric.buildService(BackgroundService.class, update).create().startCommand(0, 1).get();
        // N8: the update's notification goes to the app's channel
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("default", shown.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("default"));
        // "OK" alone is not enough. The update also has to have let go of the running flag.
        waitFor(() -> "OK".equals(prefs.getString2("updateStatus", "")) && !BackgroundService.updating);

        // More than two events shows the whole EPG was loaded, not just a few current events.
        assertTrue("whole EPG of phoenix HD loaded: " + events(PHOENIX), events(PHOENIX) > 2);
        assertEquals(zdfBefore, events(ZDF)); // ZDF HD is only in the bouquet left out
    }

    /** N3: the "cancel" action of the update's notification asks, then stops the service and drops its work. */
    @Test
    public void cancelFromTheNotificationStopsTheUpdate() throws Exception {
        Intent update = new Intent(app, BackgroundService.class);
        update.putExtra("UPDATE_EPG", true);
        update.putExtra("UPDATE_TIMER", true);
        update.putExtra("UPDATE_MOVIES", true);
        // Each bouquet title as a true extra selects that bouquet for the update.
        for (ServiceBouquet b : EpgController.getOrCreateInstance(app).getBouquets()) {
            update.putExtra(b.getTitle(), true);
        }
        BackgroundService service = Robolectric.buildService(BackgroundService.class, update).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // Polls for up to 20 s, running the main looper each time, so that the cancel hits an
        // update that is already running.
        for (long end = System.currentTimeMillis() + 20000; !BackgroundService.updating; Thread.sleep(2)) {
            assertTrue("update did not start", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(activity.getString(R.string.cancel), shown.actions[0].title.toString());
        // The action's saved intent goes to the activity, as tapping the notification would
        // deliver it.
        Intent cancel = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        activity.onNewIntent(cancel);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cancel_update), ((android.widget.TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(BackgroundService.class.getName(), stopped.getComponent().getClassName());
        // Cancelling also drops the finishing task, so no success step runs afterwards.
        assertTrue(TaskManager.getInstance(activity).queuedTasks.stream().noneMatch(t -> t instanceof DataUpdateFinishedTask));
        idle(500);
        // Even after a while, the update never reports "OK".
        assertFalse("OK".equals(prefs.getString2("updateStatus", "")));
    }

    /** N2: the update time set in the settings schedules the alarm; at that time the auto update runs and the next one is set. */
    @Test
    public void scheduledUpdateRunsAtItsTimeAndSetsTheNext() throws Exception {
        // Two hours ahead keeps the alarm in the future. The milliseconds left in "at" fall within
        // the 1000 ms tolerance below.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        at.set(Calendar.SECOND, 0);
        prefs.putBoolean("check_dataupdate", true);
        prefs.putString("update_interval", "0"); // daily
        prefs.putLong("update_time", at.getTimeInMillis());
        // Makes the app schedule its alarms from the settings just written.
        EpgController.getOrCreateInstance(activity).runTask(true, "ALARM_CHANGED_CHECK");

        ScheduledAlarm alarm = alarm(AlarmReceiver.class);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime, 1000);

        // Fires the alarm by hand with the intent the app scheduled.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent update = startedService(BackgroundService.class);
        // The flag travels as the string "true", not as a boolean extra.
        assertEquals("true", update.getStringExtra("AUTO_UPDATE"));
        Robolectric.buildService(BackgroundService.class, update).create().startCommand(0, 1);
        waitFor(() -> "OK".equals(prefs.getString2("updateStatus", "")));

        // phoenix HD is only in "Nachrichten", so its events show that all bouquets were loaded.
        assertTrue(events(PHOENIX) > 2); // auto update: EPG of all bouquets
        assertFalse(prefs.getString2("last_autoupdate", "").isEmpty());
        // the next one at the update's time, one interval (a day) after the day on which the update ran
        Calendar next = Calendar.getInstance();
        // Example: an update that ran on a Monday at 14:07, with the update time 16:30, gives
        // Tuesday 16:30:00 as the next one.
        next.setTime(EpgDatabaseHelper.getTimestampFormat().parse(prefs.getString2("last_autoupdate", "")));
        next.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, at.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.add(Calendar.DATE, 1);
        assertEquals(EpgDatabaseHelper.getTimestampFormat().format(next.getTime()), prefs.getString2("next_autoupdate", ""));
    }

    /** N2: with "only on Wi-Fi" the alarm starts no update on a mobile network, and does on Wi-Fi. */
    @Test
    public void autoUpdateOnlyOnWifiWhenSetSo() {
        prefs.putBoolean("check_only_wifi", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a mobile network active, the alarm must start nothing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        // The setup cleared the started services, so null here means this alarm started none.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertNotNull(startedService(BackgroundService.class));
    }

    /** N7: after a reboot a failed auto update is retried a minute later, the timer notifications are set again;
     *  a time change schedules the regular update. */
    @Test
    public void rebootRetriesAFailedUpdateAndSetsTheTimerAlarms() {
        prefs.putBoolean("check_dataupdate", true);
        prefs.putString("update_interval", "0");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 3);
        at.set(Calendar.SECOND, 0);
        prefs.putLong("update_time", at.getTimeInMillis());
        prefs.putBoolean("lastUpdateFailed", true); // as a skipped auto update leaves it
        waitFor(() -> !rows(TIMERS).isEmpty()); // the timer screen has read the receiver's timers

        // Delivers the boot broadcast to the receiver directly.
        new AlarmManagerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A retry set about a minute from now. The bounds allow a second of slack on either side.
        long retry = alarm(AlarmReceiver.class).triggerAtTime - System.currentTimeMillis();
        assertTrue("retry in " + retry + " ms", retry > -1000 && retry <= 61000);
        assertTrue(prefs.getBoolean2("resumedUpdate", false));
        assertNotNull(alarm(NotificationAlarmReceiver.class));

        new AlarmManagerReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        // After a reboot the retry alarm may still be scheduled, so the check looks for any alarm
        // at the regular update time.
        assertTrue(alarms(AlarmReceiver.class).stream().anyMatch(a -> Math.abs(a.triggerAtTime - at.getTimeInMillis()) < 1000));
    }

    /** N4: the alarm of a timer shows "recording in progress"; its "hide" action removes the notification. */
    @Test
    public void recordingNotificationShowsAndHides() {
        waitFor(() -> !rows(TIMERS).isEmpty()); // the timer screen has read the receiver's timers
        // Schedules the notification alarms for the timers just read from the receiver.
        EpgController.getOrCreateInstance(activity).updateTimerAlarms(null);
        ScheduledAlarm alarm = alarm(NotificationAlarmReceiver.class);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        String title = fired.getStringExtra("title");
        // The alarm carries the title of a timer the receiver really holds.
        assertTrue(title, receiverHasTimer(title));

        new NotificationAlarmReceiver().onReceive(activity, fired);
        // The timer id is also the notification's id.
        int id = fired.getIntExtra("timerid", 0);
        Notification n = notifications().getNotification(id);
        assertNotNull(n);
        assertEquals(activity.getString(R.string.timer_recording_progress), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second action is "hide".
        assertEquals(activity.getString(R.string.timer_hide), n.actions[1].title.toString());

        activity.onNewIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        idle(50);
        assertNull(notifications().getNotification(id));
    }

    /** N6: the download service fetches a recording into the folder and shows its notification; the notification asks
     *  whether to cancel and stops the service. */
    @Test
    public void downloadServiceFetchesTheRecordingAndIsCancelledFromItsNotification() throws Exception {
        // Takes the first recording the receiver lists.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<e2filename>([^<]+)</e2filename>").matcher(receiverGet("/web/movielist"));
        assertTrue(m.find());
        java.io.File dir = java.nio.file.Files.createTempDirectory("download").toFile();
        Intent start = new Intent(app, DownloadService.class);
        start.putExtra("URI", "/file?file=" + m.group(1));
        start.putExtra("DIRECTORY", dir.getPath());
        start.putExtra("FILENAME", "Tatort.ts");
        start.putExtra("ID", "7");
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.downloading_file), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        java.io.File file = new java.io.File(dir, "Tatort.ts");
        // The exact length, 75,200 bytes, makes sure a partly written file does not pass.
        waitFor(() -> file.length() == 188 * 400); // what the stand-in's /file answers

        // The notification's tap intent is what opens the cancel question.
        activity.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cancel_download_title), ((android.widget.TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** N9: the weekly licence check cannot reach the vendor's server here; it grants nothing (fails closed). */
    @Test
    public void licenceCheckWithoutTheVendorsServerGrantsNothing() {
        TaskManager.getInstance(activity).addTask(new LicenseCheckTask(false));
        // The check has finished once its task has left the queue.
        waitFor(() -> TaskManager.getInstance(activity).queuedTasks.stream().noneMatch(t -> t instanceof LicenseCheckTask));
        assertFalse(prefs.getBoolean2("TRUSTED", false));
        assertFalse(EpgController.isTrustedInstaller(app));
        assertFalse(prefs.getBoolean2("validated", false));
        android.app.DialogFragment buy = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_buy_dialog");
        // Without a licence the buy dialog stays open.
        assertTrue(buy.getDialog().isShowing()); // still asked to buy
    }

    /**
     * Clicks only when the state differs, so the box's click handling runs as it does for a user's
     * tap.
     */
    private static void set(CheckBox box, boolean checked) {
        if (box.isChecked() != checked) {
            box.performClick();
        }
    }

    private static int events(String ref) {
        // COUNT(*) always returns one row, so moveToFirst cannot fail. The cursor is closed by the
        // try block.
        try (Cursor c = EpgController.instance.database.database.rawQuery("SELECT COUNT(*) FROM events WHERE serviceref = ?", new String[] {ref})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private Intent startedService(Class<?> service) {
        // Consumes the recorded intents up to the first match. Intents for other services are
        // dropped, so a later call only sees newer ones.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private java.util.List<ScheduledAlarm> alarms(Class<?> receiver) {
        java.util.List<ScheduledAlarm> found = new java.util.ArrayList<>();
        java.util.List<ScheduledAlarm> all = new java.util.ArrayList<>();
        for (Context c : new Context[] {app, activity}) { // each context has its own alarm manager here
            all.addAll(shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        }
        // Sorted by time, so alarm() returns the earliest one.
        all.sort(java.util.Comparator.comparingLong(a -> a.triggerAtTime));
        for (ScheduledAlarm a : all) {
            // Alarms without a PendingIntent carry no intent and are skipped.
            Intent i = a.operation != null ? shadowOf(a.operation).getSavedIntent() : null;
            if (i != null && i.getComponent() != null && receiver.getName().equals(i.getComponent().getClassName())) {
                found.add(a);
            }
        }
        return found;
    }

    private ScheduledAlarm alarm(Class<?> receiver) {
        java.util.List<ScheduledAlarm> found = alarms(receiver);
        assertFalse("no alarm for " + receiver.getSimpleName(), found.isEmpty());
        return found.get(0);
    }
}
