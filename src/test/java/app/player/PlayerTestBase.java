package app.player;

import app.AppUnderTest;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.VideoActivity;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * MainActivity against the receiver stand-in, set up as the wizard leaves the settings (streaming on, the stand-in's
 * stream, file and transcoding ports), with the ExoPlayer engine chosen as the player (libVLC's natives don't load on
 * the JVM).
 */
public abstract class PlayerTestBase {

    protected static final String DAS_ERSTE = "1:0:19:283D:3FB:1:C00000:0:0:0:";
    protected static final String ZDF = "1:0:19:2B66:3F3:1:C00000:0:0:0:";

    protected ReceiverStandIn receiver;
    protected MainActivity main;
    protected ActivityController<VideoActivity> video;

    /** A crash of one of the app's threads (the app's own handler would end the process). */
    protected static volatile Throwable crash;

    @Before
    public void openTheApp() throws Exception {
        // crash is static, so a crash from the previous test is dropped first.
        crash = null;
        // Keeps the process alive on a crash in an app thread; waitFor then rethrows it at its
        // next poll.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
        AppUnderTest.reset();
        receiver = ReceiverStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", "");
        prefs.putBoolean("streaming_disabled", false);
        prefs.putString("edittext_host_streaming", "127.0.0.1");
        prefs.putString("edittext_port_streaming_service", String.valueOf(receiver.getStreamPort()));
        prefs.putString("edittext_port_streaming_movie", String.valueOf(receiver.getWebPort()));
        prefs.putString("port_transcoding", String.valueOf(receiver.getTranscodingPort()));
        prefs.putString("global_player", "EXO");
        // Marks setup as done only after all the settings above are written.
        AppUnderTest.setupDone(prefs);
        // MainActivity is built only after the settings are in place, so it starts with them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
    }

    @After
    public void closeTheApp() throws Exception {
        if (video != null) {
            // A test may already have torn the player down; the RuntimeException from tearing it
            // down again is ignored.
            try {
                video.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        MainActivity.dialogCount = 0; // the stream target chosen (static, Robolectric keeps it from test to test)
        // The receiver and the database are closed first; awaitIdle then lets the app's pending
        // work finish.
        receiver.close();
        EpgController.instance.database.close();
        AppUnderTest.awaitIdle();
    }

    protected static ServiceEntry service(String ref, String name) {
        ServiceEntry service = new ServiceEntry();
        service.setName(name);
        service.setReference(ref);
        return service;
    }

    /** The next activity the app started, waited for (null: the system's app chooser). */
    protected Intent nextStarted(Class<?> activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Every started activity read here is removed, matching or not, so earlier ones that
            // don't match are dropped.
            if (next != null && (activity == null ? Intent.ACTION_CHOOSER.equals(next.getAction())
                    : next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName()))) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the live stream of a service as the app's autostart does and opens the player on it. */
    protected VideoActivity openLivePlayer(String ref, String name) {
        EpgEvent now = new EpgEvent();
        now.setReference(ref);
        now.setName(name);
        now.setTitle("");
        EpgController.getOrCreateInstance(main).startStreamCheck(service(ref, name), main, false, null, now);
        return openPlayer(nextStarted(VideoActivity.class));
    }

    /** Picks an entry of the popup menu shown last. */
    protected static void pickPopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // Calls the listener the app set, as a tap on the entry would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                idle(50);
                return;
            }
        }
        // Fails when the popup has no entry with that title.
        throw new AssertionError("no entry " + title);
    }

    /** Opens the player's "more" menu and picks an entry. */
    protected void pickMore(VideoActivity player, String title) {
        player.findViewById(R.id.imageButtonMore).performClick();
        idle(50);
        pickPopup(title);
    }

    /** Opens the player with the intent the app built. */
    protected VideoActivity openPlayer(Intent intent) {
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        idle(100);
        return video.get();
    }

    protected static void waitFor(BooleanSupplier done) {
        // The crash is checked on every poll, so a background failure ends the wait within the 20
        // s limit.
        AppUnderTest.waitFor(() -> {
            if (crash != null) {
                throw new AssertionError("crash in the app", crash);
            }
            return done.getAsBoolean();
        }, 20000, () -> "");
    }

    /** Lets the main looper run for a while, its clock going along with the real one. */
    protected static void idle(long millis) {
        AppUnderTest.idle(millis);
    }
}
