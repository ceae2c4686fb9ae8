package app.wizard;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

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

import androidtv.CompanionStandIn;
import app.config.ConfigExporter;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.WizardActivityMaterial;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * The setup wizard (WizardActivityMaterial with the SetupWizardPages) driven as a user does, page by page with the
 * next button, against the receiver stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SetupWizardTest {

    private ReceiverStandIn receiver;
    private ActivityController<? extends WizardActivityMaterial> controller;
    private WizardActivityMaterial wizard;
    private Application app;

    @Before
    public void newProcess() throws Exception {
        AppUnderTest.reset();
        WizardActivityMaterial.profileId = -1;             // set by a profile wizard of an earlier test
        receiver = ReceiverStandIn.start();
        app = RuntimeEnvironment.getApplication();
        PreferencesManager.init(app);
    }

    @After
    public void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        receiver.close();
        AppUnderTest.awaitIdle();
    }

    /** S1, S4 (connection test), S5, S6, S7, S8, S9, S11: the first setup, page by page, to the first data update. */
    @Test
    public void firstSetupWalksThroughAllPagesToTheFirstDataUpdate() throws Exception {
        prefs().putString("update_interval", "6");          // left by an earlier setup: weekly, zap 3 minutes before
        prefs().putString("zap_before", "3");
        openWizard(null);
        next();                                          // welcome
        View web = page(1);
        type(web, R.id.editTextWizardServer, "127.0.0.1");
        type(web, R.id.editTextWizardPort, String.valueOf(receiver.getWebPort()));
        nextAndWait(2);                                  // connection test
        assertEquals("127.0.0.1", prefs().getString2("edittext_host_internal", ""));
        assertTrue(prefs().getString2("webif", "").length() > 0);   // the web interface was detected
        View ftp = page(2);
        ((CheckBox) ftp.findViewById(R.id.checkBoxWizardUseFTP)).setChecked(true);
        type(ftp, R.id.editTextWizardPort, String.valueOf(receiver.getFtpPort()));
        type(ftp, R.id.editTextWizardUser, ReceiverStandIn.FTP_USER);
        type(ftp, R.id.editTextWizardPassword, ReceiverStandIn.FTP_PASSWORD);
        nextAndWait(3);                                  // FTP test: the receiver's recording folders are listed
        assertEquals(String.valueOf(receiver.getFtpPort()), prefs().getString2("edittext_portftp", ""));
        assertTrue(!prefs().getBoolean2("ftp_disabled", true));

        View streaming = page(3);
        type(streaming, R.id.editTextWizardServer, "127.0.0.1");
        type(streaming, R.id.editTextWizardPortService, String.valueOf(receiver.getStreamPort()));
        type(streaming, R.id.editTextWizardPortMovie, String.valueOf(receiver.getWebPort()));
        nextAndWait(4);                                  // both stream ports answer
        assertEquals(String.valueOf(receiver.getStreamPort()), prefs().getString2("edittext_port_streaming_service", ""));

        View update = page(4);
        ((CheckBox) update.findViewById(R.id.checkBoxWizardDataUpdate)).setChecked(true);
        type(update, R.id.editTextWizardTime, "04:30");
        nextAndWait(5);
        assertTrue(prefs().getBoolean2("check_dataupdate", false));
        assertEquals("6", prefs().getString2("update_interval", ""));
        assertEquals("3", prefs().getString2("zap_before", ""));
        java.util.Calendar time = java.util.Calendar.getInstance();
        time.setTimeInMillis(prefs().getLong2("update_time", 0));
        assertEquals("04:30", String.format("%02d:%02d", time.get(java.util.Calendar.HOUR_OF_DAY), time.get(java.util.Calendar.MINUTE)));

        // the bouquets the connection test loaded from the receiver, all chosen; the user leaves one out
        android.widget.LinearLayout services = page(5).findViewById(R.id.linearLayoutServices);
        java.util.List<String> bouquets = new java.util.ArrayList<>();
        for (int i = 0; i < services.getChildCount(); i++) {
            if (services.getChildAt(i) instanceof CheckBox) {
                CheckBox box = (CheckBox) services.getChildAt(i);
                bouquets.add(box.getText().toString());
                assertTrue(box.isChecked());
                if (bouquets.size() == 2) {
                    box.setChecked(false);
                }
            }
        }
        assertEquals(3, bouquets.size());
        assertTrue(bouquets.contains("Favourites (TV)"));
        nextAndWait(6);
        java.util.List<String> chosen = java.util.Arrays.asList(prefs().getString2("DATAUPDATE_CONTENT_EPG_DETAILS", "").split(","));
        assertEquals(2, chosen.size());
        assertTrue(!chosen.contains(bouquets.get(1)));

        // picons from the receiver over FTP: found there, the wizard completes and starts the first data update
        View picons = page(6);
        ((CheckBox) picons.findViewById(R.id.checkBoxWizardShowPicons)).setChecked(true);
        ((CheckBox) picons.findViewById(R.id.checkBoxWizardLocalPicons)).setChecked(true);
        wizard.findViewById(R.id.mi_button_next).performClick();
        Intent main = await("MainActivity started", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        assertTrue(PreferencesManager.noBackupPrefs.getBoolean("setup_complete", false));
        assertTrue(prefs().getBoolean2("use_receiver", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(de.zenrotec.dreamepg.BackgroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("true", service.getStringExtra("AUTO_UPDATE"));
    }

    /** S2: the welcome page imports the settings of a backup file. */
    @Test
    public void welcomePageImportsSavedSettings() throws Exception {
        openWizard(null);
        // the page's action button opens the system file picker for the backup
        android.widget.TextSwitcher action = wizard.findViewById(R.id.mi_button_cta);
        action.getCurrentView().performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(3, picker.requestCode);

        // a backup the app wrote on another device
        java.io.File backup = java.io.File.createTempFile("dreamEPGBackup", ".bkp");
        backup.deleteOnExit();
        String port = String.valueOf(receiver.getWebPort());
        java.nio.file.Files.writeString(backup.toPath(), ConfigExporter.encodeLine("app#app;com.example.tvguide.premium")
                + ConfigExporter.encodeLine("STRING#edittext_host_internal;127.0.0.1")
                + ConfigExporter.encodeLine("STRING#edittext_port_internal;" + port));
        shadowOf(wizard).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(backup)));
        idle(100);
        android.app.DialogFragment restore = (android.app.DialogFragment) wizard.getFragmentManager()
                .findFragmentByTag("fragment_import_export");
        ((androidx.appcompat.app.AlertDialog) restore.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await("settings imported", () -> "127.0.0.1".equals(prefs().getString2("edittext_host_internal", "")) ? true : null);
        assertEquals(port, prefs().getString2("edittext_port_internal", ""));
    }

    /** S4: the connection test fails on a port where nothing answers and keeps the wizard on the page. */
    @Test
    public void webInterfacePageReportsAFailedConnection() throws Exception {
        openWizard(null);
        next();
        View web = page(1);
        type(web, R.id.editTextWizardServer, "127.0.0.1");
        int closed;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        type(web, R.id.editTextWizardPort, String.valueOf(closed));  // nothing answers there
        wizard.findViewById(R.id.mi_button_next).performClick();
        android.app.Dialog failed = await("error dialog", () -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()
                    && wizard.getString(R.string.connection_failed_msg).equals(title(d)) ? d : null;
        });
        assertEquals(1, WizardActivityMaterial.currentPage);     // the wizard stays on the page
        assertEquals("", prefs().getString2("webif", ""));
        failed.dismiss();

        // the right port: the connection test passes and the wizard goes on
        type(web, R.id.editTextWizardPort, String.valueOf(receiver.getWebPort()));
        nextAndWait(2);
    }

    /** S10: a new profile gets its name and kind on the profile page. */
    @Test
    public void newProfileIsNamedOnItsFirstPage() throws Exception {
        // settings: "new profile" (a second receiver)
        Intent intent = new Intent(app, WizardActivityMaterial.class);
        intent.putExtra("Settings", true);
        intent.putExtra("ProfileMode", true);
        intent.putExtra("NewProfile", true);
        intent.putExtra("ProfileID", prefs().getProfileList(false).size());
        openWizard(intent);
        View profile = page(0);
        assertEquals(wizard.getString(R.string.create_profile), String.valueOf(((android.widget.TextView) profile.findViewById(R.id.mi_title)).getText()));
        type(profile, R.id.editTextWizardProfileName, prefs().getProfileList(false).get(0));   // a name in use: the page stays
        wizard.findViewById(R.id.mi_button_next).performClick();
        idle(300);
        assertEquals(0, WizardActivityMaterial.currentPage);
        type(profile, R.id.editTextWizardProfileName, "Schlafzimmer");
        ((android.widget.RadioButton) profile.findViewById(R.id.radioButtonOtherReceiver)).setChecked(true);
        nextAndWait(1);
        assertTrue(prefs().getProfileList(false).toString(), prefs().getProfileList(false).contains("Schlafzimmer"));
        assertTrue(WizardActivityMaterial.profileId > 0);
        assertEquals(WizardActivityMaterial.profileId, prefs().activeProfileId);
        assertEquals("Schlafzimmer", prefs().getString2("profile_name", ""));
        assertEquals("Other", prefs().getString2("profile_type", ""));
    }

    /** S10: the settings' picon reload and FTP access open the wizard on just that page. */
    @Test
    public void piconAndFtpSettingsOpenTheWizardOnTheirPage() throws Exception {
        // settings, picons: "reload picons", as SettingsActivity starts it
        Intent intent = new Intent(app, WizardActivityMaterial.class);
        intent.putExtra("Settings", true);
        intent.putExtra("ProfileMode", true);
        intent.putExtra("PiconMode", true);
        openWizard(intent);
        assertEquals(1, WizardActivityMaterial.slideSource.getPages().size());
        assertNotNull(page(0).findViewById(R.id.checkBoxWizardShowPicons));
        assertEquals(false, prefs().getBoolean2("DATAUPDATE_CONTENT_MOVIES", true));
        controller.pause().stop().destroy();

        intent.removeExtra("PiconMode");
        intent.putExtra("FTPMode", true);
        openWizard(intent);
        assertEquals(1, WizardActivityMaterial.slideSource.getPages().size());
        assertNotNull(page(0).findViewById(R.id.checkBoxWizardUseFTP));
    }

    /** S12: the Android-TV companion setup opens (WizardActivityTV, its welcome page). */
    @Test
    public void androidTvCompanionSetupOpensOnItsWelcomePage() {
        // only its first page: the next one searches the LAN for the TV app (SSDP multicast), which must not run here
        ActivityController<de.zenrotec.dreamepg.WizardActivityTV> tv =
                Robolectric.buildActivity(de.zenrotec.dreamepg.WizardActivityTV.class).setup();
        try {
            idle(200);
            de.zenrotec.dreamepg.WizardActivityTV activity = tv.get();
            assertEquals(3, activity.pageManager.getCount());
            View welcome = activity.getPage(0).getFragment().getView();
            assertEquals(activity.getString(R.string.androidtv_setup),
                    String.valueOf(((android.widget.TextView) welcome.findViewById(android.R.id.title)).getText()));
            assertEquals(0, WizardActivityMaterial.currentPage);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mi_button_next).getVisibility());
            assertTrue(!AndroidTvSetupPage.scanning);
        } finally {
            tv.pause().stop().destroy();
        }
    }

    /**
     * S12: the TV typed in the manual dialog answers the connection check (/available, /setup), and "next" sends it the
     * setup data: the receiver's connection and the FTP login. The SSDP search of the device page (multicast to
     * 239.255.255.250) must not run here: the page finds a search running, as after a tap on "search" again.
     */
    @Test
    public void androidTvTypedInTheManualDialogGetsTheSetupData() throws Exception {
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("edittext_portftp", String.valueOf(receiver.getFtpPort()));
        prefs.putString("edittext_user_ftp", ReceiverStandIn.FTP_USER);
        prefs.putString("edittext_password_ftp", ReceiverStandIn.FTP_PASSWORD);
        AndroidTvSetupPage.scanning = true;
        TvConnectionWizardPage.deviceAdapter = null;         // as in a new process
        try (CompanionStandIn tv = CompanionStandIn.start(EpgController.getRemotePort(app))) {
            openWizard(de.zenrotec.dreamepg.WizardActivityTV.class, null);
            next();                                          // welcome
            ((android.widget.TextSwitcher) wizard.findViewById(R.id.mi_button_cta)).getCurrentView().performClick();
            android.app.DialogFragment manual = await("manual dialog", () ->
                    (android.app.DialogFragment) wizard.getFragmentManager().findFragmentByTag("fragment_manual_dialog"));
            type(manual.getDialog().getWindow().getDecorView(), R.id.editTextIP, "127.0.0.1");
            ((androidx.appcompat.app.AlertDialog) manual.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            await("TV checked", () -> TvConnectionWizardPage.deviceAdapter != null
                    && TvConnectionWizardPage.deviceAdapter.countInstalled() == 1 ? true : null);
            assertEquals(java.util.Arrays.asList("GET /available", "GET /setup"), tv.requests);

            wizard.findViewById(R.id.mi_button_next).performClick();
            await("setup sent", () -> wizard.isFinishing() ? true : null);
            assertEquals(1, tv.posts.size());
            java.util.Map<String, String> setup = tv.posts.get(0);
            assertEquals("true", setup.get("setup"));
            assertEquals("127.0.0.1", setup.get("edittext_host_internal"));
            assertEquals(String.valueOf(receiver.getWebPort()), setup.get("edittext_port_internal"));
            assertEquals(ReceiverStandIn.FTP_USER, setup.get("edittext_user_ftp"));
            assertEquals(ReceiverStandIn.FTP_PASSWORD, setup.get("edittext_password_ftp"));
            assertEquals("127.0.0.1", prefs().getString2("DEVICES_INSTALLED", ""));
        }
    }

    private static String title(android.app.Dialog dialog) {
        android.widget.TextView view = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return view == null ? null : String.valueOf(view.getText());
    }

    private static PreferencesManager prefs() {
        return PreferencesManager.getInstance();
    }

    private void openWizard(Intent intent) {
        openWizard(WizardActivityMaterial.class, intent);
    }

    private void openWizard(Class<? extends WizardActivityMaterial> kind, Intent intent) {
        controller = Robolectric.buildActivity(kind, intent).setup();
        wizard = controller.get();
        idle(200);
    }

    private View page(int index) {
        View view = wizard.getPage(index).getFragment().getView();
        assertNotNull("page " + index, view);
        return view;
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private void next() {
        int before = WizardActivityMaterial.currentPage;
        nextAndWait(before + 1);
    }

    private void nextAndWait(int page) {
        wizard.findViewById(R.id.mi_button_next).performClick();
        await("page " + page, () -> WizardActivityMaterial.currentPage == page && wizard.pager.getCurrentItem() == page
                ? true : null);
        idle(100);
    }

    private static <T> T await(String what, Supplier<T> value) {
        return AppUnderTest.await(what, value, 20_000);
    }

    private static void idle(long millis) {
        AppUnderTest.idle(millis);
    }
}
