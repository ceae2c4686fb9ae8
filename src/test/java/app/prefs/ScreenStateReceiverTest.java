package app.prefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateReceiverTest {

    @Test
    public void screenOffIsNotedAndScreenOnClearsItAfterTheDelay() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(new ScreenStateReceiver(), filter);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts reach the receiver only when the main looper runs, so the state is read after
        // idling it.
        ShadowLooper.idleMainLooper();
        assertFalse(ScreenStateReceiver.screenOn);
        assertTrue(ScreenStateReceiver.screenOffPending);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(ScreenStateReceiver.screenOn);
        // Right after screen on, the earlier screen off is still pending; it is cleared only after
        // a delay.
        assertTrue(ScreenStateReceiver.screenOffPending);
        // Advancing the clock by 2 seconds runs the delayed clearing, so the delay must stay at or
        // below that.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(ScreenStateReceiver.screenOffPending);
    }
}
