package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.EpgController;
import app.prefs.AutoProfileSwitch;
import app.prefs.PreferencesManager;
import app.timer.TimerScreenTestBase;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;
import signal.SignalFragment;

/**
 * Control of the receiver from MainActivity against the receiver stand-in: power, wake-on-LAN, on-screen messages,
 * device info, the signal meter and the automatic switch to the profile whose receiver answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReceiverControlJobsTest extends TimerScreenTestBase {

    /**
     * Each test starts the activity anew, so the profile check must run as on a fresh start.
     */
    @Override
    public void openTheTimerScreen() throws Exception {
        // a new process starts without the profile check of the last one
        AutoProfileSwitch.instance = null;
        // A check left marked running would keep the drawer from starting a new one.
        AutoProfileSwitch.checkRunning = false;
        super.openTheTimerScreen();
    }

    /** Opens a screen of the drawer as the user does. */
    private void open(int drawerItem) {
        activity.selectDrawerItem(drawerItem, false, false);
        // Gives the new screen time to load from the receiver before the test acts on it.
        idle(300);
    }

    /** Picks an entry of the power popup of the action bar (R.array.spinner_values_power). */
    private void power(String entry) {
        // The power entries live in a popup anchored on the action bar's standby item, not in the
        // options menu.
        pick(R.id.action_standby);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (entry.equals(String.valueOf(item.getTitle()))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle(50);
                return;
            }
        }
        // A renamed entry fails here instead of silently doing nothing.
        throw new AssertionError("no power entry " + entry);
    }

    private boolean inStandby() {
        // The receiver's web interface reports standby as this XML element.
        return receiverGet("/web/powerstate").contains("<e2instandby>true</e2instandby>");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void powerMenuPutsTheReceiverToStandbyAndWakesItUp() {
        // Drawer entry 6 is the virtual remote, whose action bar carries the power item.
        open(6);
        power("Standby");
        waitFor(this::inStandby);
        power("Wake up");
        waitFor(() -> !inStandby());
        // Deep standby asks for confirmation; the others act at once.
        power("Deep standby");
        confirm();
        waitFor(this::inStandby);
    }

    @Test
    public void rebootOverSshRestartsTheReceiver() {
        // SSH logs in with the FTP settings' user and password
        PreferencesManager.getInstance().putString("edittext_user_ftp", ReceiverStandIn.FTP_USER);
        PreferencesManager.getInstance().putString("edittext_password_ftp", ReceiverStandIn.FTP_PASSWORD);
        // Starts in standby, so that the receiver answering awake afterwards shows the reboot took
        // place.
        receiverGet("/web/powerstate?newstate=5");
        open(6);
        power("Reboot (SSH)");
        confirm();
        waitFor(() -> receiver.getBoots() == 1);
        assertTrue(!inStandby());
    }

    @Test
    public void wakeOnLanSendsTheMagicPacketToTheReceiversNetwork() throws Exception {
        // the MAC and IP come from the receiver's device info; the packet goes to the broadcast address of that IP
        try (DatagramSocket box = new DatagramSocket(new InetSocketAddress("127.0.0.255", 9))) {
            // Without a timeout, a packet that never comes would hang the test instead of failing
            // it.
            box.setSoTimeout(20000);
            open(15);
            // Device info stores the MAC in the settings; wake-on-LAN has nothing to send before
            // that.
            waitFor(() -> PreferencesManager.getInstance().getString2("MAC", "").length() > 0);
            open(6);
            power("Wake on LAN");
            // The buffer is larger than a magic packet, so an overlong packet would show in the
            // length.
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            box.receive(packet);
            // Magic packet: 6 bytes of 0xff, then the MAC 16 times: 6 + 16 × 6 = 102.
            assertEquals(102, packet.getLength());
            byte[] b = packet.getData();
            for (int i = 0; i < 6; i++) {
                assertEquals((byte) 0xff, b[i]);
            }
            // Each of the 16 copies starts at 6, 12, … 96 and must carry the MAC shown in device
            // info.
            for (int i = 6; i < 102; i += 6) {
                assertEquals(0x00, b[i] & 0xff);
                assertEquals(0x09, b[i + 1] & 0xff);
                assertEquals(0x34, b[i + 2] & 0xff);
                assertEquals(0x01, b[i + 5] & 0xff);
            }
        }
    }

    @Test
    public void aMessageIsShownOnTheTv() {
        open(13);
        View screen = currentFragment().getContentView();
        ((EditText) screen.findViewById(R.id.editTextMessage)).setText("Essen ist fertig");
        ((EditText) screen.findViewById(R.id.editTextMessageTimeout)).setText("10");
        screen.findViewById(R.id.buttonSendMessage).performClick();
        waitFor(() -> !receiver.getMessages().isEmpty());
        // an empty text is not sent
        ((EditText) screen.findViewById(R.id.editTextMessage)).setText("  ");
        screen.findViewById(R.id.buttonSendMessage).performClick();
        idle(500);
        // Only the first text reached the receiver.
        assertEquals(List.of("Essen ist fertig"), receiver.getMessages());
    }

    @Test
    public void deviceInfoShowsTheReceiver() {
        open(15);
        View info = currentFragment().getContentView();
        // The scroll view turns visible only once the device info has loaded.
        waitFor(() -> info.findViewById(R.id.scrollViewDeviceInfo).getVisibility() == View.VISIBLE);
        assertEquals("dm920", text(info, R.id.textViewModel));
        String tuners = text(info, R.id.textViewTuner);
        assertTrue(tuners, tuners.contains("Tuner A") && tuners.contains("Tuner B"));
        // The same MAC that wake-on-LAN sends.
        assertTrue(text(info, R.id.textViewNetwork).contains("00:09:34:00:00:01"));
    }

    @Test
    public void theSignalMeterShowsTheTunedServiceAndTunesAnother() {
        // The signal meter's service list comes from the stored bouquets.
        EpgController.getOrCreateInstance(activity).saveBouquetData(0, false, null);
        open(14);
        SignalFragment signal = (SignalFragment) currentFragment();
        // Three data sets are drawn; the second is labelled with the SNR and the first with the
        // AGC.
        waitFor(() -> signal.signalChart.getData().getDataSetCount() == 3
                && "SNR 78 %".equals(signal.signalChart.getData().getDataSetByIndex(1).getLabel()));
        assertEquals("AGC 91 %", signal.signalChart.getData().getDataSetByIndex(0).getLabel());

        // another service of the list: the receiver tunes to it
        waitFor(() -> signal.serviceAdapter.getPosition("ZDF HD") >= 0 && signal.serviceSpinner.isEnabled());
        signal.serviceSpinner.setSelection(signal.serviceAdapter.getPosition("ZDF HD"));
        // /web/about names the service the receiver is tuned to.
        waitFor(() -> receiverGet("/web/about").contains("<e2servicename>ZDF HD</e2servicename>"));
    }

    @Test
    public void theSignalMeterOffersToWakeAReceiverInStandby() {
        receiverGet("/web/powerstate?newstate=5");
        open(14);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        waitFor(() -> !inStandby());
    }

    @Test
    public void theProfileWhoseReceiverAnswersBecomesActive() throws Exception {
        // Binding port 0 and closing at once gives a port where nothing listens, so profile 0 gets
        // a refused connection.
        int deadPort;
        try (ServerSocket gone = new ServerSocket(0)) {
            deadPort = gone.getLocalPort();
        }
        // profile "Wohnzimmer" (0) no longer answers, "Schlafzimmer" (1) is the stand-in
        PreferencesManager prefs = PreferencesManager.getInstance();
        // Profile 0 uses the plain keys, profile 1 the same keys with "_1"; commit writes them
        // before the drawer reads them.
        prefs.getPrefs().edit().putString("profile_keys", "0,1").putString("profile_list", "Wohnzimmer,Schlafzimmer")
                .putString("edittext_port_internal", String.valueOf(deadPort))
                .putString("edittext_host_internal_1", "127.0.0.1")
                .putString("edittext_port_internal_1", String.valueOf(receiver.getWebPort()))
                .putBoolean("check_https_internal_1", false).putBoolean("check_useauthentication_internal_1", false)
                .commit();

        // opening the drawer checks the profiles
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Waiting until the check has also finished keeps it from changing the profile after the
        // asserts.
        waitFor(() -> prefs.activeProfileId == 1 && !AutoProfileSwitch.checkRunning);
        assertEquals("Schlafzimmer", prefs.getActiveProfileName());
        // The activity keeps its own copy of the active profile's name, which must follow too.
        assertEquals("Schlafzimmer", MainActivity.activeProfileName);
    }
}
