package de.zenrotec.dreamepg;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.model2.ServiceEntry;
import app.tasks.AppTask;
import app.tasks.BouquetRefreshTask;
import app.tasks.DataUpdateTask;
import app.tasks.RecordingsTask;
import app.tasks.TaskManager;
import app.tasks.TimerUpdateTask;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * Settings and profiles (jobs.md §2.15) through SettingsActivity as the drawer starts it: its headers, the screens they
 * open, and the Admin and profile buttons, against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ReceiverStandIn receiver;
    private Application app;

    @Before
    public void connectAsTheWizardDoes() throws Exception {
        AppUnderTest.reset();
        receiver = ReceiverStandIn.start();
        app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", "");
        prefs.putBoolean("ftp_disabled", false);
        prefs.putString("edittext_host_ftp", "127.0.0.1");
        prefs.putString("edittext_portftp", String.valueOf(receiver.getFtpPort()));
        prefs.putString("edittext_user_ftp", ReceiverStandIn.FTP_USER);
        prefs.putString("edittext_password_ftp", ReceiverStandIn.FTP_PASSWORD);
        // The flag the wizard's last step sets.
        prefs.putBoolean("setup_complete", true);
        // Created here because the tests and helpers only call getInstance.
        EpgController.getOrCreateInstance(app);
    }

    @After
    public void stopReceiver() throws Exception {
        if (receiver != null) {
            receiver.close();
        }
        AppUnderTest.awaitIdle();
    }

    /** P1: every header of the settings opens its screen with its preferences. */
    @Test
    public void eachHeaderOpensItsPreferenceScreen() {
        ListAdapter headers = start().getListView().getAdapter();
        // Adding or removing a header changes this count.
        assertEquals(14, headers.getCount());
        for (int i = 0; i < headers.getCount(); i++) {
            // Each header names its fragment class; the opened fragment must be of that class.
            String name = ((PreferenceActivity.Header) headers.getItem(i)).fragment;
            PreferenceFragment shown = open(name);
            assertEquals(name, shown.getClass().getName());
            assertTrue(name, shown.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    /** P1: a new channel limit in the EPG settings reloads the bouquets from the receiver with that many channels. */
    @Test
    public void channelLimitReloadsTheBouquets() {
        run(new BouquetRefreshTask("Bouquet Update", 5, false), () -> favourites() == 4);
        PreferenceFragment epg = open(SettingsActivity.EPGPreferenceFragment.class.getName());
        AppUnderTest.tapPreference(epg, "max_services");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditTextPreference) epg.findPreference("max_services")).getEditText().setText("2");
        // The positive button stores the "2" typed into the preference's edit text; the bouquet
        // then reloads with two services.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> favourites() == 2);
    }

    /** P7: choosing the dark theme type stores its theme and shows the settings again in it. */
    @Test
    public void themeChoiceShowsTheSettingsInIt() {
        PreferenceFragment misc = open(SettingsActivity.MiscPreferenceFragment.class.getName());
        // settings holds the activity of the latest start(), the one open() just created.
        assertTrue(isLightTheme(settings.get()));
        AppUnderTest.tapPreference(misc, "theme_id_type");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the theme types; the check below shows it is stored as "dark".
        shadowOf(dialog.getListView()).performItemClick(1);
        // Runs the work the choice posted before the theme is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("dark", PreferencesManager.getInstance().getString2("theme_id", ""));
        assertFalse(isLightTheme(settings.get()));
    }

    /** P4: "check connection" reads the receiver's device info and its recording folders; an absent box is reported. */
    @Test
    public void connectionCheckReportsTheReceiver() throws Exception {
        PreferenceFragment admin = open(SettingsActivity.AdminPreferenceFragment.class.getName());
        AppUnderTest.tapPreference(admin, "button_checkconnection");
        waitForDialog(android.R.id.message, app.getString(R.string.TextOK)::equals);
        assertTrue(PreferencesManager.getInstance().getBoolean2("hddMovieExists", false));

        // Dismissing the OK dialog leaves only the second check's dialog on top.
        ShadowDialog.getLatestDialog().dismiss();
        receiver.close();
        receiver = null;
        AppUnderTest.tapPreference(admin, "button_checkconnection");
        waitForDialog(android.R.id.message, m -> m.startsWith(app.getString(R.string.TextError)));
    }

    /** P5: a backup written to the chosen file brings the settings back when it is restored. */
    @Test
    public void backupIsRestored() throws Exception {
        // Robolectric grants no permission unless told to.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // 7 here and 1000 before the restore, so only the restore can bring 7 back.
        PreferencesManager.getInstance().putString("max_services", "7");
        File file = new File(app.getFilesDir(), "dreamEPGBackup.bkp");
        // the document the system picker hands back, kept in a file
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Adownload%2FdreamEPGBackup.bkp");
        // The picker's document is backed by the file, so the write and the later read both go
        // through it.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(document, () -> output(file));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(document, () -> input(file));

        PreferenceFragment admin = open(SettingsActivity.AdminPreferenceFragment.class.getName());
        AppUnderTest.tapPreference(admin, "button_backup");
        // Create uses request code 1 and open uses 2; pick checks both.
        pick(admin.getActivity(), Intent.ACTION_CREATE_DOCUMENT, 1, document);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(androidx.appcompat.R.id.alertTitle, app.getString(R.string.export_success_title)::equals);
        // The backup stores each preference as a TYPE#key;value line.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("STRING#max_services;7\n"));

        PreferencesManager.getInstance().putString("max_services", "1000");
        AppUnderTest.tapPreference(admin, "button_restore");
        pick(admin.getActivity(), Intent.ACTION_OPEN_DOCUMENT, 2, document);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore asks twice: the first confirmation has to post the second dialog before that
        // one can be confirmed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(androidx.appcompat.R.id.alertTitle, app.getString(R.string.import_success_title)::equals);
        assertEquals("7", PreferencesManager.getInstance().getString2("max_services", ""));
    }

    /** P6: "delete data" with EPG, timers and recordings ticked empties those tables of the app's database. */
    @Test
    public void deleteDataRemovesTheStoredEpgTimersAndRecordings() {
        // The bouquet comes first: the EPG task takes its service from index 1 of Favourites (TV).
        run(new BouquetRefreshTask("Bouquet Update", 5, false), () -> favourites() == 4);
        TaskManager.getInstance(app).addTask(new DataUpdateTask("EPG_ZDF HD", 4,
                EpgController.getInstance(app).getBouquetServices("Favourites (TV)").get(1), false, false, false, false, false));
        TaskManager.getInstance(app).addTask(new TimerUpdateTask(4));
        TaskManager.getInstance(app).addTask(new RecordingsTask("Movie Update", 5, null, true));
        // All three tables must hold rows, or the empty check after the delete would prove
        // nothing.
        waitFor(() -> rows("events") > 0 && rows("timer") > 0 && rows("movies") > 0);

        PreferenceFragment admin = open(SettingsActivity.AdminPreferenceFragment.class.getName());
        AppUnderTest.tapPreference(admin, "button_delete_data");
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int box : new int[] {R.id.checkBoxEPG, R.id.checkBoxTimer, R.id.checkBoxMovies}) {
            ((android.widget.CheckBox) dialog.findViewById(box)).setChecked(true);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows("events") == 0 && rows("timer") == 0 && rows("movies") == 0);
    }

    private int rows(String table) {
        // The cursor closes with the try block.
        try (Cursor c = EpgController.getInstance(app).database.database.query(table, null, null, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** P2: "new profile" and "edit profile" open the setup wizard on the profile the user means. */
    @Test
    public void profileButtonsOpenTheWizard() {
        addSecondReceiverProfile();
        PreferenceFragment profiles = open(SettingsActivity.ProfilePreferenceFragment.class.getName());
        AppUnderTest.tapPreference(profiles, "button_profile_new");
        Intent wizard = shadowOf(profiles.getActivity()).getNextStartedActivity();
        assertEquals(WizardActivityMaterial.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("NewProfile", false));
        assertEquals(2, wizard.getIntExtra("ProfileID", -1));

        AppUnderTest.tapPreference(profiles, "button_profile_edit");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the profile stored at key 2.
        assertEquals("Schlafzimmer", choice.getListView().getAdapter().getItem(1).toString());
        shadowOf(choice.getListView()).performItemClick(1);
        wizard = shadowOf(profiles.getActivity()).getNextStartedActivity();
        assertFalse(wizard.getBooleanExtra("NewProfile", true));
        assertEquals(2, wizard.getIntExtra("ProfileID", -1));
    }

    /**
     * P2: the active profile's connection keys lead to its receiver; deleting that profile drops it from the list,
     * removes its data and makes the first profile active again.
     */
    @Test
    public void deletingTheActiveProfileRemovesItsData() {
        addSecondReceiverProfile();
        PreferencesManager prefs = PreferencesManager.getInstance();
        TaskManager.getInstance(app).addTask(new TimerUpdateTask(4));
        waitFor(() -> timersOfProfile(2) == 4);

        PreferenceFragment profiles = open(SettingsActivity.ProfilePreferenceFragment.class.getName());
        AppUnderTest.tapPreference(profiles, "button_profile_delete");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Of the two profiles only one is offered; item 0 deletes Schlafzimmer, since only
        // Wohnzimmer is left afterwards.
        assertEquals(1, choice.getListView().getAdapter().getCount());
        shadowOf(choice.getListView()).performItemClick(0);
        // Lets the confirmation dialog appear before its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Wohnzimmer"), prefs.getProfileList(false));
        assertEquals(List.of("0"), prefs.getProfileKeys());
        assertEquals(0, prefs.getActiveProfileId());
        assertEquals(0, timersOfProfile(2));
        // Port "1" was written under the first profile's keys before the switch, so reading it
        // again proves that profile is active after the delete.
        assertEquals("1", prefs.getString2("edittext_port_internal", ""));
    }

    // ---- helpers ----

    private static ActivityController<SettingsActivity> settings;

    /**
     * Kept static so isLightTheme can read the activity of the latest start.
     */
    private static SettingsActivity start() {
        settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
        return settings.get();
    }

    /**
     * A second profile for another receiver, as the wizard stores it: its name and id in the lists and its connection
     * under its own keys, which lead to the stand-in while the first profile's lead nowhere; the second is active.
     */
    private void addSecondReceiverProfile() {
        PreferencesManager prefs = PreferencesManager.getInstance();
        // Names and keys pair up by position; both lists go in one commit.
        prefs.getEditor().putString("profile_list", "Wohnzimmer,Schlafzimmer").putString("profile_keys", "0,2").commit();
        // Written before the switch to id 2, so it lands under the first profile's keys; port 1 is
        // why that profile leads nowhere.
        prefs.putString("edittext_port_internal", "1");
        // From here on the connection values go under profile 2's keys.
        prefs.setActiveProfileId(2);
        prefs.putString("profile_name", "Schlafzimmer");
        prefs.putString("profile_type", "Other");
        prefs.putString("edittext_host_internal", "127.0.0.1");
        prefs.putString("edittext_port_internal", String.valueOf(receiver.getWebPort()));
        prefs.putString("webif", "");
    }

    private int timersOfProfile(int pid) {
        try (Cursor c = EpgController.getInstance(app).database.database.query("timer", null, "pid = " + pid, null,
                null, null, null)) {
            return c.getCount();
        }
    }

    private int favourites() {
        List<ServiceEntry> services = EpgController.getInstance(app).getBouquetServices("Favourites (TV)");
        // -1 while no bouquet is loaded, so an absent bouquet never meets a wait for a count.
        return services == null ? -1 : services.size();
    }

    private static boolean isLightTheme(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        // A nonzero isLightTheme attribute means a light theme.
        return value.data != 0;
    }

    /** Hands a task to TaskManager as the screens do and waits until its result shows. */
    private void run(AppTask task, BooleanSupplier done) {
        TaskManager.getInstance(app).addTask(task);
        waitFor(done);
    }

    /** Opens the settings and taps the header of the fragment, as the user does on a phone. */
    private static PreferenceFragment open(String fragment) {
        return AppUnderTest.openHeader(start(), fragment);
    }


    /** Answers the document picker the button started with the file, as the system picker does. */
    private static void pick(Activity activity, String action, int requestCode, Uri document) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // Returns RESULT_OK with the document as data, then runs the work the result posts.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document));
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the dialog on top shows a text in the view of the id that passes the check, and returns it. */
    private static String waitForDialog(int id, Predicate<String> check) {
        // The null check comes first so the predicate never gets null.
        waitFor(() -> latestDialogText(id) != null && check.test(latestDialogText(id)));
        return latestDialogText(id);
    }

    private static String latestDialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only androidx AlertDialogs count, so the framework dialogs of the preferences never
        // satisfy a wait.
        if (dialog == null || !dialog.isShowing() || !(dialog instanceof AlertDialog)) {
            return null;
        }
        TextView text = dialog.findViewById(id);
        // Empty text is treated like no text, so a wait goes on until the view is filled.
        return text == null || text.getText().length() == 0 ? null : text.getText().toString();
    }

    private static OutputStream output(File file) {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            // Stream suppliers cannot throw checked exceptions, so the IOException is wrapped.
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream input(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // 20 s at most; the text for a timeout names the title and message of the dialog on top.
        AppUnderTest.waitFor(condition, 20000, () -> "; dialog on top: "
                + latestDialogText(androidx.appcompat.R.id.alertTitle) + " / " + latestDialogText(android.R.id.message));
    }
}
