package app.bouquets;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.core.EpgController;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.zapper.ZapperFragment;
import de.zenrotec.dreamepg.SettingsActivity;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * Bouquet choice and picon download in the settings, and the zap screen (drawer entry 8), against the receiver
 * stand-in; picons come over FTP from the stand-in's picon folder (no internet picon host).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BouquetSettingsAndZapTest extends BouquetScreenTestBase {

    /**
     * Runs before the screen opens, so the picon update later reads these settings.
     */
    @Override
    protected void setUp(PreferencesManager prefs) {
        // the wizard's FTP and picon pages: the receiver's picon folder over FTP, no download from the internet
        prefs.putBoolean("ftp_disabled", false);
        prefs.putString("edittext_host_ftp", "127.0.0.1");
        prefs.putString("edittext_portftp", String.valueOf(receiver.getFtpPort()));
        prefs.putString("edittext_user_ftp", ReceiverStandIn.FTP_USER);
        prefs.putString("edittext_password_ftp", ReceiverStandIn.FTP_PASSWORD);
        prefs.putString("edittext_picon_dir", ReceiverStandIn.PICON_DIR);
        prefs.putBoolean("use_receiver", true);
        prefs.putBoolean("download_picons", false);
    }

    /** B11: switching off radio bouquets in the EPG settings reloads the bouquets without the radio ones. */
    @Test
    public void radioBouquetsAreLeftOutWhenSwitchedOff() {
        waitFor(() -> bouquetTitles().size() == 3, this::bouquetTitles);
        PreferenceFragment epg = openSettings(SettingsActivity.EPGPreferenceFragment.class.getName());
        AppUnderTest.tapPreference(epg, "check_radio_bq");
        // Tapping the check box turns it from its default true to false.
        assertFalse(prefs.getBoolean2("check_radio_bq", true));
        waitFor(() -> bouquetTitles().equals(List.of("Favourites (TV)", "Nachrichten")), this::bouquetTitles);
    }

    /** B12: the picon update of the picon settings loads each service's picon from the receiver's picon folder. */
    @Test
    public void piconUpdateLoadsThePiconsOverFtp() {
        // The picon store starts empty, so every row counted later came from the FTP load.
        assertEquals(List.of(), piconServices());
        PreferenceFragment picons = openSettings(SettingsActivity.PiconPreferenceFragment.class.getName());
        AppUnderTest.tapPreference(picons, "button_updatepicons");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count is waited for because the picons arrive one by one after the dialog.
        waitFor(() -> piconServices().size() == 7, this::piconServices);
        // The store is keyed by serviceid, so the check uses service references, not names.
        assertTrue(piconServices().containsAll(List.of(DAS_ERSTE, ZDF, PHOENIX)));
    }

    /** Z2, Z1: the zap screen shows the services of the bouquet as a picon grid; a picon zaps the receiver to it. */
    @Test
    public void zapScreenZapsToTheClickedPicon() {
        openDrawerItem(ZAPPER);
        waitFor(() -> currentFragment() instanceof ZapperFragment && grid().getChildCount() == 5
                && ((ZapperFragment) currentFragment()).adapter.items.size() == 5);
        ZapperFragment zapper = (ZapperFragment) currentFragment();
        List<String> shown = new ArrayList<>();
        for (ServiceEntry item : zapper.adapter.items) {
            shown.add(item.getName());
        }
        assertEquals(List.of("Das Erste HD", "ZDF HD", "Kultur", "arte HD", "3sat HD"), shown);
        assertEquals(activity.getString(R.string.zap) + ": Favourites (TV)",
                String.valueOf(activity.getSupportActionBar().getTitle()));
        // The grid's child index matches the adapter position only while all five picons are on
        // screen.
        grid().getChildAt(shown.indexOf("arte HD")).performClick();
        waitFor(() -> receiverGet("/web/about").contains("<e2servicename>arte HD</e2servicename>"));
    }

    /** Z3: the bouquet picked in the bouquet sheet of the zap screen is shown there. */
    @Test
    public void zapScreenShowsTheBouquetPickedInTheSheet() {
        openDrawerItem(ZAPPER);
        waitFor(() -> currentFragment() instanceof ZapperFragment && ((ZapperFragment) currentFragment()).adapter.items.size() == 5);
        ZapperFragment zapper = (ZapperFragment) currentFragment();
        // The same menu item as the bouquet button in the action bar; it opens the bottom sheet.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bq));
        waitFor(() -> sheetRow("Nachrichten") != null);
        sheetRow("Nachrichten").performClick();
        // The Nachrichten bouquet on the receiver holds these two services in this order.
        waitFor(() -> names(zapper.adapter.items).equals(List.of("phoenix HD", "Das Erste HD")), () -> names(zapper.adapter.items));
    }

    private View sheetRow(String bouquet) {
        // The sheet has no view until it is shown, so this returns null and the waitFor keeps
        // polling.
        RecyclerView list = activity.bottomSheet.getView() == null ? null : activity.bottomSheet.getView().findViewById(R.id.ListViewBouquets);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.bouquetText);
            // getText returns a CharSequence, which may be styled text, so contentEquals is used
            // instead of equals.
            if (title != null && bouquet.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> names(List<ServiceEntry> services) {
        List<String> names = new ArrayList<>();
        for (ServiceEntry service : services) {
            names.add(service.getName());
        }
        return names;
    }

    private GridView grid() {
        return activity.findViewById(R.id.gridViewPicons);
    }

    /** The services with a picon in the app's picon store. */
    private List<String> piconServices() {
        List<String> refs = new ArrayList<>();
        try (Cursor c = EpgController.getOrCreateInstance(activity).database.database.query("picons",
                new String[] {"serviceid"}, "picon IS NOT NULL", null, null, null, null)) {
            while (c.moveToNext()) {
                refs.add(c.getString(0));
            }
        }
        return refs;
    }

    private List<String> bouquetTitles() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = EpgController.getOrCreateInstance(activity).database.queryBouquets(0)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    /** Opens the settings and taps the header of the fragment, as the user does on a phone. */
    private static PreferenceFragment openSettings(String fragment) {
        // A new SettingsActivity for every call, so each test starts from the headers as a phone
        // shows them.
        return AppUnderTest.openHeader(Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get(), fragment);
    }
}
