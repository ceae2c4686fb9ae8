package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.prefs.PreferencesManager;
import app.tasks.ImportTask;
import app.tasks.TaskManager;
import app.timer.TimerScreenTestBase;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

/**
 * Dialogs and app-level jobs of MainActivity (O1-O7, O9): about, premium/store, rating, support e-mail, debug log,
 * data policy, help hints and online help, with the settings the setup wizard leaves and the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DialogJobsTest extends TimerScreenTestBase {

    private Application app;
    private PreferencesManager prefs;

    @Before
    public void nothingStartedYet() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferencesManager.init(app);
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void loggingOff() {
        EpgController.setLoggingEnabled(app, false);
    }

    /** O1: about shows version and the last/next update; the last update opens its status; the changelog opens. */
    @Test
    public void aboutShowsVersionUpdatesAndChangelog() {
        prefs.putString("last_autoupdate", "2026-01-05 03:00:00"); // as the last auto update leaves them
        prefs.putString("updateStatus", "OK");
        pick(R.id.menu_about);
        Dialog about = dialog("fragment_about_dialog");
        assertTrue(text(about, R.id.textViewVersion).startsWith(activity.getString(R.string.version) + " "));
        assertEquals(EpgDatabaseHelper.getDateTimeShortFormat().format(java.sql.Timestamp.valueOf("2026-01-05 03:00:00")),
                text(about, R.id.textViewLastUpdate));
        assertEquals(activity.getString(R.string.disabled), text(about, R.id.textViewNextUpdate));

        about.findViewById(R.id.textViewLastUpdate).performClick();
        idle(50);
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(text(status, android.R.id.message).endsWith(activity.getString(R.string.update_last_status) + ": OK"));
        status.dismiss();

        ((AlertDialog) about).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertNotSame(about, changelog);
        assertTrue(changelog.isShowing());
    }

    /** O2: the premium build from an unknown installer (the store answers unpaid) asks to buy; "buy now" opens the store. */
    @Test
    public void unpaidPremiumAsksToBuyAndOpensTheStore() {
        Dialog buy = dialog("fragment_buy_dialog");
        assertEquals(activity.getString(R.string.install_msg), text(buy, R.id.textView2));
        assertFalse(prefs.getBoolean2("validated", false));
        ((AlertDialog) buy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.premium_link), store.getDataString());
        assertTrue(dialog("fragment_buy_dialog").isShowing()); // asked again until installed from the store

        pick(R.id.menu_buy);
        assertEquals(activity.getString(R.string.premium_link), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** O3: after ten starts the rating dialog comes once; a good rating leads to the store. */
    @Test
    public void rateAfterTenStartsLeadsToTheStore() {
        prefs.putInt(10, "count"); // ten starts so far
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        Dialog rate = dialog("fragment_rate_dialog");
        assertTrue(prefs.getBoolean2("rated", false));
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        ((AlertDialog) rate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.rate_store), text(store, android.R.id.message));
        shadowOf(app).clearNextStartedActivities();
        store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(activity.getString(R.string.premium_link), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** O4: drawer "support" asks for a message and opens an e-mail to the support with it. */
    @Test
    public void supportFromTheDrawerWritesAnEmail() {
        activity.selectDrawerItem(17, false, false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.menu_support).equals(text(ShadowDialog.getLatestDialog(), R.id.alertTitle)));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText message = editText(ask.getWindow().getDecorView());
        message.setText("EPG of arte is empty");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);

        Intent mail = mail();
        assertEquals(Arrays.asList("support@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.app_name)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("EPG of arte is empty"));
    }

    /** O5: five taps on the version turn the debug log on; the debug dialog shows it and sends it to the support. */
    @Test
    public void debugLogTurnedOnInAboutIsShownAndSent() throws Exception {
        pick(R.id.menu_about);
        Dialog about = dialog("fragment_about_dialog");
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.textViewVersion).performClick();
        }
        assertEquals(activity.getString(R.string.debug_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(EpgController.isPremiumOrTrial());
        about.dismiss();
        EpgController.log("Debug log test line", false, false, false);

        pick(R.id.menu_debug);
        Dialog debug = dialog("fragment_debug_dialog");
        assertTrue(text(debug, R.id.textViewLogEntries).contains("Debug log test line"));
        debug.findViewById(R.id.buttondebug_send).performClick();
        waitFor(() -> activity.getString(R.string.menu_support).equals(text(ShadowDialog.getLatestDialog(), R.id.alertTitle)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        String text = mail().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Last log entries:") && text.contains("Debug log test line"));

        // the log file attached to a support e-mail reaches the mail app as a content URI it may read
        File log = new File(EpgController.getLogFilePath());
        Files.write(log.toPath(), "Debug log file line".getBytes(StandardCharsets.UTF_8));
        TaskManager.getInstance(activity).addTask(new ImportTask("Contact log", 3, "Debug log", "", activity, log, true));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = mail();
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor file = app.getContentResolver().query(attached, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(log.getName(), file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    /** O6: the data policy shows its text; without consent it asks, and accepting stores the consent. */
    @Test
    public void dataPolicyShowsTheTextAndStoresTheConsent() {
        prefs.putBoolean("data_policy_checked", false);
        pick(R.id.menu_datapolicy);
        Dialog policy = dialog("fragment_data_dialog");
        WebView web = policy.findViewById(R.id.webviewpolicy);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.length() > 200);
        ((android.app.AlertDialog) policy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(prefs.getBoolean2("data_policy_checked", false));
    }

    /** O7: the hint on "reload" comes the first time only. */
    @Test
    public void helpHintIsShownOnce() {
        pick(R.id.menu_load);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.help_didyouknow), text(hint, R.id.alertTitle));
        assertEquals(activity.getString(R.string.help_refresh), text(hint, android.R.id.message));
        hint.dismiss();
        pick(R.id.menu_load);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** O9: drawer "help" opens the online help. */
    @Test
    public void onlineHelpOpensTheHelpPage() {
        activity.selectDrawerItem(18, false, false);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.help_link), help.getDataString());
    }

    private Dialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        assertNotNull(fragment.getDialog());
        return fragment.getDialog();
    }

    /** The e-mail to the support handed to the chooser. */
    private Intent mail() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull("no e-mail", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : "";
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
