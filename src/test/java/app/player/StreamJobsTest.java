package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidtv.CompanionStandIn;
import app.core.EpgController;
import app.dialogs.TranscodingDialog;
import app.media.NativePlayer;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.WizardActivityTV;
import de.zenrotec.dreamepg.premium.R;
import stream.StreamFragment;

/** Live TV from the receiver to the phone, or to a paired Android TV (jobs Z3-Z6, Z12 of §2.10). */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest extends PlayerTestBase {

    /** Z3 + Z6: the stream check of a service opens the player on the receiver's stream, which ExoPlayer plays. */
    @Test
    public void streamingAServicePlaysItsLiveStreamInThePlayer() {
        ServiceEntry service = service(DAS_ERSTE, "Das Erste HD");
        EpgEvent now = new EpgEvent();
        now.setReference(DAS_ERSTE);
        now.setName("Das Erste HD");
        now.setTitle("");
        EpgController.getOrCreateInstance(main).startStreamCheck(service, main, false, null, now);

        Intent intent = nextStarted(VideoActivity.class);
        assertEquals("http://127.0.0.1:" + receiver.getStreamPort() + "/" + DAS_ERSTE, intent.getStringExtra("url"));
        assertEquals(DAS_ERSTE, intent.getStringExtra("svcRef"));

        VideoActivity player = openPlayer(intent);
        assertTrue(player.player instanceof NativePlayer);
        NativePlayer exo = (NativePlayer) player.player;
        waitFor(() -> exo.started || exo.failed);
        assertFalse(exo.failed);
    }

    /** Z3: with no tuner free, "yes" in the zap question zaps and then streams, without holding the screen meanwhile. */
    @Test
    public void zapQuestionWithNoFreeTunerZapsThenStreamsWithoutHoldingTheScreen() {
        EpgController.getOrCreateInstance(main).zapAndStream(main, 0, service(ZDF, "ZDF HD"), false, false, false, null, null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.only_one_tuner), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        idle(50);
        long start = System.nanoTime();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(System.nanoTime() - start < 1_000_000_000L);

        Intent intent = nextStarted(VideoActivity.class);
        assertEquals("http://127.0.0.1:" + receiver.getStreamPort() + "/" + ZDF, intent.getStringExtra("url"));
    }

    /** Z5: with transcoding asked for each stream, the dialog's "transcode" streams from the transcoding port. */
    @Test
    public void transcodingChosenInTheDialogStreamsFromTheTranscodingPort() {
        PreferencesManager prefs = PreferencesManager.init(main);
        prefs.putBoolean("transcoding_enabled", true);
        prefs.putString("transcoding_behaviour", "1");
        EpgController.getOrCreateInstance(main).startStreamCheck(service(ZDF, "ZDF HD"), main, false, null, null);

        waitFor(() -> main.getFragmentManager().findFragmentByTag("fragment_transcoding_dialog") != null);
        TranscodingDialog dialog = (TranscodingDialog) main.getFragmentManager().findFragmentByTag("fragment_transcoding_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        Intent intent = nextStarted(VideoActivity.class);
        assertEquals("http://127.0.0.1:" + receiver.getTranscodingPort() + "/" + ZDF, intent.getStringExtra("url"));
    }

    /** Z4: the stream target menu: the system chooser gets the stream; without a paired Android TV its setup opens. */
    @Test
    public void streamTargetMenuHandsTheStreamToTheChooserOrSetsUpAnAndroidTv() {
        PreferencesManager.init(main).putString("global_player", "org.videolan.vlc");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_airplay));
        pickPopup(main.getString(R.string.stream_to_app_choose));
        EpgController.getOrCreateInstance(main).startStreamCheck(service(ZDF, "ZDF HD"), main, false, null, null);
        Intent chooser = nextStarted(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:" + receiver.getStreamPort() + "/" + ZDF, stream.getDataString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_airplay));
        pickPopup(main.getString(R.string.setup_androidtv));
        nextStarted(WizardActivityTV.class);
    }

    /** Z4 + Z12: on the Stream tab, "Stream with" a paired Android TV plays a tapped picon on that TV, not on the phone. */
    @Test
    public void streamTabPlaysATappedPiconOnTheAndroidTvPickedUnderStreamWith() throws Exception {
        PreferencesManager prefs = PreferencesManager.init(main);
        prefs.putString("DEVICES_INSTALLED", "127.0.0.2;127.0.0.1");  // two TVs, as the TV wizard pairs them
        prefs.putString("DEVICES_INSTALLED_NAMES", "Kitchen TV;Lounge TV");
        EpgController.getOrCreateInstance(main).saveBouquetData(0, false, null);
        try (CompanionStandIn tv = CompanionStandIn.start(EpgController.getRemotePort(main))) {
            DrawerLayout drawer = main.findViewById(R.id.drawer_layout);  // the drawer's Stream entry, shown once it closes
            drawer.openDrawer(GravityCompat.START, false);
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_stream, 0);
            drawer.closeDrawer(GravityCompat.START, false);
            idle(300);
            StreamFragment stream = (StreamFragment) main.getCurrentFragment(true);
            waitFor(() -> stream.adapter != null && stream.adapter.items.size() > 1 && stream.gridView.getChildCount() > 1);
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_airplay));
            pickPopup("Lounge TV");
            stream.gridView.getChildAt(1).performClick();

            waitFor(() -> !tv.posts.isEmpty());
            assertEquals("PLAY_SVC", tv.posts.get(0).get("action"));
            assertEquals(stream.adapter.items.get(1).getReference(), tv.posts.get(0).get("svcref"));
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                assertFalse(started.toString(), new ComponentName(main, VideoActivity.class).equals(started.getComponent()));
            }
        }
    }
}
