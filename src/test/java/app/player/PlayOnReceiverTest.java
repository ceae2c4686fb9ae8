package app.player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.zenrotec.dreamepg.PlayOnDeviceActivity;
import de.zenrotec.dreamepg.premium.R;

/** Z13: a URL shared to the app is played by the receiver's media player. */
@RunWith(RobolectricTestRunner.class)
public class PlayOnReceiverTest extends PlayerTestBase {

    @Test
    public void aSharedUrlIsPlayedOnTheReceiver() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "http://example.invalid/live.m3u8");
        share.putExtra(Intent.EXTRA_SUBJECT, "Live");
        Robolectric.buildActivity(PlayOnDeviceActivity.class, share).setup();

        // The toast is the resource text, then ": " and the shared subject.
        String played = main.getString(R.string.play_started) + ": Live";
        waitFor(() -> played.equals(ShadowToast.getTextOfLatestToast()));
        // The shared URL and the subject end the reference, joined by colons.
        assertEquals("4097:0:1:0:0:0:0:0:0:0:http://example.invalid/live.m3u8:Live", mediaPlayerFile());
    }

    /** What the receiver's media player plays (the stand-in keeps it, no web call reads it back). */
    private String mediaPlayerFile() throws Exception {
        Field stateField = receiver.getClass().getDeclaredField("state");
        stateField.setAccessible(true);
        Object state = stateField.get(receiver);
        Field ref = state.getClass().getDeclaredField("mediaPlayerRef");
        ref.setAccessible(true);
        synchronized (state) {
            return (String) ref.get(state);
        }
    }
}
