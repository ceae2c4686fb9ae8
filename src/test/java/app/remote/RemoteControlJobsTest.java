package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.EpgController;
import app.nowplaying.NowPlayingMode;
import app.prefs.PreferencesManager;
import app.remote.ui.RemoteMode;
import app.timer.TimerScreenTestBase;
import de.zenrotec.dreamepg.premium.R;
import screenshot.ScreenshotMode;

/**
 * The remote-control screens of MainActivity against the receiver stand-in: the virtual remote (drawer entry 6) with
 * its screenshot preview, the phone's keys used as remote, the screenshot screen (12) and now playing (7).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RemoteControlJobsTest extends TimerScreenTestBase {

    /** Opens a screen of the drawer as the user does. */
    private void open(int drawerItem) {
        activity.selectDrawerItem(drawerItem, false, false);
        idle(300);
    }

    /**
     * Null until the image is visible and holds a bitmap, so it can serve as a wait condition.
     */
    private static Bitmap shown(View parent) {
        ImageView image = parent.findViewById(R.id.imageViewScreenshot);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void aKeyOfTheVirtualRemoteGoesToTheReceiver() {
        open(6);
        RemoteMode remote = (RemoteMode) currentFragment();
        remote.rootView.findViewById(R.id.imageButtonRCOK).performClick();
        waitFor(() -> receiver.getRemoteKeys().contains("352"));
        // A long press is sent as the key's code marked "long".
        remote.rootView.findViewById(R.id.imageButtonRCMenu).performLongClick();
        waitFor(() -> receiver.getRemoteKeys().contains("139 long"));
        // Exactly these two, in order: no key is sent twice or extra.
        assertEquals(List.of("352", "139 long"), receiver.getRemoteKeys());
    }

    @Test
    public void volumeKeysAndTheSoftKeyboardWorkAsRemote() {
        // Volume keys act as remote keys only with this setting.
        PreferencesManager.getInstance().putString("use_volumekeys", "1");
        open(6);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor(() -> receiver.getRemoteKeys().contains("115"));

        // the keyboard of the action bar: a letter is typed as presses of its number key ("b": twice the "2" key)
        pick(R.id.action_keyboard);
        // The letter arrives as a key-up event, as from the soft keyboard.
        activity.onKeyUp(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B));
        waitFor(() -> receiver.getRemoteKeys().size() == 3);
        // One volume key plus the two presses for "b".
        assertEquals(List.of("115", "3", "3"), receiver.getRemoteKeys());
    }

    @Test
    public void theRemoteShowsAScreenshotThatCanBeSaved() throws Exception {
        // Without bouquets the service row has no name to show.
        bouquetsLoaded();
        open(6);
        RemoteMode remote = (RemoteMode) currentFragment();
        waitFor(() -> shown(remote.rootView) != null);
        // the row above it names the service the receiver shows
        assertEquals("Das Erste HD", ((TextView) remote.rootView.findViewById(R.id.buttonLogo)).getText().toString());
        assertTrue(shown(remote.rootView).getWidth() > 0);

        pick(R.id.menu_save_screenshot);
        // Saving asks the system for a target document; the test answers in place of the picker.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File file = File.createTempFile("screenshot", ".png");
        file.deleteOnExit();
        // The picker's result is handed straight to the fragment with the chosen file's URI.
        remote.onActivityResult(10004, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(saved);
        // The file holds the screenshot at its full width, not the scaled preview.
        assertEquals(remote.screenshot.getWidth(), saved.getWidth());
    }

    @Test
    public void theRemoteSaysWhenTheReceiverIsInStandby() {
        bouquetsLoaded();
        receiverGet("/web/powerstate?newstate=5");
        open(6);
        RemoteMode remote = (RemoteMode) currentFragment();
        // The event row shows the standby text instead of an event.
        waitFor(() -> activity.getString(R.string.receiver_instandby).equals(text(remote.rootView, R.id.eventNameLabel)));
    }

    @Test
    public void theScreenshotScreenShowsWhatTheReceiverShows() {
        open(12);
        ScreenshotMode screen = (ScreenshotMode) currentFragment();
        waitFor(() -> shown(screen.rootView) != null);
        // The "no screenshot" text is hidden once an image is shown.
        assertEquals(View.GONE, screen.rootView.findViewById(R.id.textViewScreenshotEmpty).getVisibility());
    }

    /** The bouquets as the setup wizard stores them (its connection test loads them). */
    private void bouquetsLoaded() {
        EpgController.getOrCreateInstance(activity).saveBouquetData(0, false, null);
    }

    @Test
    public void nowPlayingShowsTheReceiversService() {
        bouquetsLoaded();
        open(7);
        NowPlayingMode screen = (NowPlayingMode) currentFragment();
        // A null load task means the list has finished loading.
        waitFor(() -> screen.adapter != null && screen.adapter.loadTask == null && screen.adapter.getCount() > 0);
        // Builds the first row directly, without depending on layout.
        View row = screen.adapter.getView(0, null, screen.listView);
        assertEquals(activity.getString(R.string.current_service), text(row, R.id.textViewTitleCategory));
        assertEquals("Das Erste HD", text(row, R.id.buttonLogo));
        // no EPG loaded yet: the row says so
        assertEquals(activity.getString(R.string.no_epg_data2), text(row, R.id.eventNameLabel));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
