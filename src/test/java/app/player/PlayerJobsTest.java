package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.RemoteAction;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.media.NativePlayer;
import app.prefs.PreferencesManager;
import app.tasks.DataUpdateTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.VideoWindow;
import de.zenrotec.dreamepg.premium.R;

/** The live player's own jobs (Z7-Z11 of §2.10). */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest extends PlayerTestBase {

    /** Z8: the sleep timer of the "more" menu is set for 30 minutes; when it runs out the player warns, the user keeps watching. */
    @Test
    public void sleepTimerIsSetAndItsWarningCanBeCancelled() throws Exception {
        VideoActivity player = openLivePlayer(DAS_ERSTE, "Das Erste HD");
        // Entry 0 of the "more" menu is the sleep timer; entry 1 of its menu is the 30-minute one,
        // as the toast confirms.
        pickMore(player, player.getResources().getStringArray(R.array.spinner_menu_more)[0]);
        pickPopup(player.getResources().getStringArray(R.array.sleeptimer_menu)[1]);

        assertEquals(player.getString(R.string.sleeptimer_title) + ": 30", ShadowToast.getTextOfLatestToast());
        assertTrue(player.sleepTimerActive);
        PreferencesManager prefs = PreferencesManager.init(player);
        Date off = EpgDatabaseHelper.getTimestampFormat().parse(prefs.getString2("sleeptimer_manual", ""));
        // Integer division truncates, and time passes between set and check, so 29 is accepted too
        // (29 min 59 s gives 29).
        long minutes = (off.getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(String.valueOf(minutes), minutes >= 29 && minutes <= 30);

        // the time is up: the next check warns before the player closes
        Calendar past = Calendar.getInstance();
        // An off time one minute in the past makes the next check find the timer expired.
        past.add(Calendar.MINUTE, -1);
        prefs.putString("sleeptimer_manual", EpgDatabaseHelper.getTimestampFormat().format(past));
        player.checkSleepTimer();
        idle(50);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // The default "x" tells a missing key apart from the cleared, empty value.
        assertEquals("", prefs.getString2("sleeptimer_manual", "x"));
        assertFalse(player.isFinishing());
    }

    /** Z7: the in-player channel list zaps the receiver to the picked channel (always-zap on) and plays its stream. */
    @Test
    public void channelListZapsTheReceiverAndPlaysThePickedChannel() throws Exception {
        PreferencesManager prefs = PreferencesManager.init(main);
        // Needs the device info of the connection made before each test; a null here ends in a
        // NullPointerException.
        prefs.putString("webif", DreamEpgConnection.getInstance().getDeviceInfoOrNull().mask);
        EpgController.getOrCreateInstance(main).saveBouquetData(0, false, null);
        prefs.putBoolean("check_always_zap", true);
        VideoActivity player = openLivePlayer(DAS_ERSTE, "Das Erste HD");
        // Waits for the first zap to land, so the later ZDF check reflects the pick from the list.
        waitFor(() -> receiverGet("/web/subservices").contains(DAS_ERSTE));

        player.showChannelList();
        ListView channels = player.findViewById(R.id.ListViewChannels);
        waitFor(() -> channels.getVisibility() == View.VISIBLE && channels.getAdapter().getCount() > 0);
        View zdf = null;
        for (int i = 0; i < channels.getAdapter().getCount() && zdf == null; i++) {
            // getView with no recycled view builds a row for every position, so rows off screen
            // are found too.
            View row = channels.getAdapter().getView(i, null, channels);
            if ("ZDF HD".equals(((TextView) row.findViewById(R.id.eventNameLabel)).getText().toString())) {
                zdf = row;
            }
        }
        // With no "ZDF HD" row, zdf is still null and this throws.
        zdf.performClick();

        waitFor(() -> receiverGet("/web/subservices").contains(ZDF));
        assertEquals(View.GONE, player.findViewById(R.id.chanelListLayout).getVisibility());
        waitFor(() -> player.player.resolveUrlPlaceholders().endsWith("/" + ZDF));
    }

    /** Z9: leaving the playing player goes to picture-in-picture, with its media actions; the hint comes once. */
    @Test
    public void leavingThePlayerGoesToPictureInPictureWithItsActions() {
        // Without this system feature the activity cannot enter picture-in-picture.
        shadowOf(main.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        VideoActivity player = openLivePlayer(DAS_ERSTE, "Das Erste HD");
        // The player has to be playing before leaving it counts.
        waitFor(() -> ((NativePlayer) player.player).started);

        video.userLeaving();
        idle(50);
        assertTrue(player.isInPictureInPicture());
        assertEquals(player.getString(R.string.auto_pip_hint), ShadowToast.getTextOfLatestToast());

        // the system reports the mode change: the window's media actions (previous / next event) are listened to
        player.onPictureInPictureModeChanged(true, player.getResources().getConfiguration());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("media_control")));
        List<RemoteAction> actions = player.getPipActions();
        assertEquals(2, actions.size());
        assertEquals(player.getString(R.string.prev_event), actions.get(0).getTitle().toString());
        assertEquals(player.getString(R.string.next_event), actions.get(1).getTitle().toString());

        // the hint is shown once only
        player.onPictureInPictureModeChanged(false, player.getResources().getConfiguration());
        // Clears the first toast, so the null check below sees only what the second leave shows.
        ShadowToast.reset();
        video.userLeaving();
        idle(50);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(player.isInPictureInPicture());
    }

    /** Z11: the Cast stand-in finds no device, so the player's menu doesn't offer casting. */
    @Test
    public void castIsNotOfferedWithoutACastDevice() {
        VideoActivity player = openLivePlayer(DAS_ERSTE, "Das Erste HD");
        player.findViewById(R.id.imageButtonMore).performClick();
        idle(50);
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < more.getMenu().size(); i++) {
            // contentEquals, since menu titles are CharSequences.
            assertFalse(player.getString(R.string.tab_chromecast).contentEquals(more.getMenu().getItem(i).getTitle()));
        }
    }

    /** Z10: "play in background" hands the stream over to the floating player window (which plays it with libVLC). */
    @Test
    public void playInBackgroundHandsTheStreamToThePopupPlayer() {
        // The floating window is only started with the overlay permission granted.
        ShadowSettings.setCanDrawOverlays(true);
        VideoActivity player = openLivePlayer(DAS_ERSTE, "Das Erste HD");
        String url = player.player.resolveUrlPlaceholders();
        pickMore(player, player.getString(R.string.play_background));

        Intent window;
        // Skips other started services; null when none is left, which assertNotNull then reports.
        do {
            window = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (window != null && !VideoWindow.class.getName().equals(window.getComponent().getClassName()));
        assertNotNull(window);
        assertEquals(url, window.getStringExtra("url"));
        assertEquals(DAS_ERSTE, window.getStringExtra("sRef"));
        assertTrue(window.getBooleanExtra("invisible", false));
    }

    /** T7: the player's record button adds a timer for the playing channel on the receiver; its stop button removes it. */
    @Test
    public void quickRecordAddsATimerForThePlayingChannelAndStopRemovesIt() {
        // the channel's EPG, as the data update stores it: the player records the event now on
        TaskManager.getInstance(main).addTask(new DataUpdateTask("EPG_ZDF HD", 4, service(ZDF, "ZDF HD"), false, false,
                false, false, false));
        // The record button records the event now on, so the EPG must hold one before the player
        // opens.
        waitFor(() -> EpgController.instance.database.getNowPlayingEvent(ZDF, "ZDF HD", null) != null);
        VideoActivity player = openLivePlayer(ZDF, "ZDF HD");
        // The closing "<" keeps a longer reference that starts the same way from matching.
        String zdfTimer = "<e2servicereference>" + ZDF + "<";
        // Limit -1 keeps trailing empty parts, so the count is matches + 1; two ZDF timers give 3.
        int before = receiverGet("/web/timerlist").split(zdfTimer, -1).length;
        player.findViewById(R.id.imageButtonRecord).performClick();
        idle(50);
        waitFor(() -> receiverGet("/web/timerlist").split(zdfTimer, -1).length == before + 1);
        waitFor(() -> player.findViewById(R.id.imageButtonRecordStop).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.imageButtonRecordStop).performClick();
        idle(50);
        // Of all dialogs shown, only the showing stop question is answered.
        for (Dialog d : ShadowDialog.getShownDialogs()) { // the question, not the player's own messages
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && title != null && player.getString(R.string.timer_stop_title).contentEquals(title.getText())) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        waitFor(() -> receiverGet("/web/timerlist").split(zdfTimer, -1).length == before);
        // what the user sees: the record button is back, the stop button gone
        waitFor(() -> player.findViewById(R.id.imageButtonRecord).getVisibility() == View.VISIBLE
                && player.findViewById(R.id.imageButtonRecordStop).getVisibility() == View.GONE);
    }

    private String receiverGet(String path) {
        // Any I/O failure becomes an AssertionError, so the waitFor lambdas need no checked
        // exceptions.
        try (InputStream in = new URL("http://127.0.0.1:" + receiver.getWebPort() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
