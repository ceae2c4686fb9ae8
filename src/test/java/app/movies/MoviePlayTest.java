package app.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;

import androidtv.CompanionStandIn;
import app.core.EpgController;
import app.player.CastManager;
import app.player.CastRoute;
import app.prefs.PreferencesManager;
import app.tasks.MoviePositionSaveTask;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;

/** Playing recordings (jobs.md §2.7 M2, M3, M4, M15) against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayTest extends MovieScreenTestBase {

    /** M4: "play on receiver" has the receiver play the recording. */
    @Test
    public void playOnReceiverPlaysTheRecording() {
        // Loads with a pull to refresh first, so the rows picked below exist.
        openAndLoad(DEFAULT);
        // The long press selects the recording; the play entry of its action bar is then chosen.
        selectMovieAndPick(DEFAULT, "heute-show", R.id.menu_movie_play);
        waitFor(() -> receiverGet("/web/subservices").contains("heute-show.ts"));
    }

    /** M2: streaming a recording opens the player on the receiver's file of it. */
    @Test
    public void streamingARecordingOpensThePlayerOnItsFile() {
        PreferencesManager.getInstance().putString("edittext_port_streaming_movie", String.valueOf(receiver.getWebPort()));
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "Tatort", R.id.menu_movie_stream);
        // A one-element array, because the lambda can only write into an effectively final holder.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one has to
        // be kept here.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(VideoActivity.class.getName(), started[0].getComponent().getClassName());
        String url = String.valueOf(started[0].getData());
        assertTrue(url, url.startsWith("http://127.0.0.1:" + receiver.getWebPort() + "/file?file="));
        // Only %20 and %2F are decoded before the folder check; the file name is matched on the
        // raw URL.
        assertTrue(url, url.replace("%20", " ").replace("%2F", "/").contains("/hdd/movie/") && url.contains("Tatort.ts"));
    }

    /**
     * Z12: with the Android TV as the player's cast target, the pause button of the player pauses the recording on
     * the TV. The TV's cast chooser is not in this source: the test sets the target it would leave, without the notice
     * of the new cast state (it restarts the player on libVLC, whose natives don't load on the JVM).
     */
    @Test
    public void playerPausesTheRecordingOnTheAndroidTv() throws Exception {
        PreferencesManager.getInstance().putString("edittext_port_streaming_movie", String.valueOf(receiver.getWebPort()));
        // ExoPlayer is chosen because libVLC's natives don't load on the JVM.
        PreferencesManager.getInstance().putString("global_player", "EXO");
        openAndLoad(DEFAULT);
        selectMovieAndPick(DEFAULT, "Tatort", R.id.menu_movie_stream);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, started[0]).setup();
        try (CompanionStandIn tv = CompanionStandIn.start(EpgController.getRemotePort(activity))) {
            // A click before the player has set its listener would do nothing.
            waitFor(() -> video.get().findViewById(R.id.imageButtonPlayPause).hasOnClickListeners());
            CastManager cast = CastManager.getInstance(activity, null);
            cast.tvDevice = new CastRoute("Android/Fire TV", "127.0.0.1", true);
            cast.session = new CastSession(new CastDevice("Android/Fire TV"));
            video.get().findViewById(R.id.imageButtonPlayPause).performClick();
            waitFor(() -> !tv.posts.isEmpty());
            assertEquals("PLAY_MOVIE_PAUSE", tv.posts.get(0).get("action"));
        } finally {
            // Runs even when an assertion fails, so no player outlives the test.
            video.pause().stop().destroy();
            // Clears the singleton, so later tests don't start with this TV as their cast target.
            CastManager.instance = null;
        }
    }

    /** M3: the play position the player saves becomes the receiver's resume point of the recording. */
    @Test
    public void savedPositionIsTheReceiversResumePoint() {
        openAndLoad(DEFAULT);
        movieRow(DEFAULT, "Tatort").performLongClick();
        idle(50);
        // The subtitle is used as the recording's reference; its spaces are encoded as %20 in the
        // query below.
        String movieRef = movieFragment().getCurrentEvent().subtitle;
        // Ends the selection. The saved position is 600 s, and 600 × 90000 = 54000000, the pos the
        // receiver must report.
        movieFragment().onActionDone();
        // as VideoActivity saves it: the cut list with the position (type 3) in 90 kHz
        run(new MoviePositionSaveTask("Movie position save task " + movieRef, movieRef, "3:" + 600 * 90000L),
                () -> receiverGet("/api/movieinfo?sref=" + movieRef.replace(" ", "%20")).contains("\"pos\": 54000000"));
    }

    /** M15: playing a local file asks for a video document; the one picked opens in the player. */
    @Test
    public void localFileOpensInThePlayer() {
        openMovies(DEFAULT);
        pick(R.id.menu_playlocal);
        idle(100);
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickIntent.getAction());
        assertEquals("video/*", pickIntent.getType());
        android.net.Uri video = android.net.Uri.parse("content://downloads/video.ts");
        // Hands the picked document back as the result of that request, with request code 3.
        activity.onActivityResult(3, android.app.Activity.RESULT_OK, new Intent().setData(video));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getData());
    }
}
