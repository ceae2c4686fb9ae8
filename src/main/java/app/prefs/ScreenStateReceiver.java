/*
 * Tracks screen state in two static flags: screenOn follows the latest screen on or off broadcast,
 * while screenOffPending turns true at screen off and is cleared only 2000 ms after the screen
 * comes back on, through ScreenOnDelayRunnable.
 */
package app.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public static boolean screenOn = true;
    public static boolean screenOffPending = false;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                ScreenStateReceiver.screenOn = false;
                ScreenStateReceiver.screenOffPending = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                ScreenStateReceiver.screenOn = true;

                final Handler handler = new Handler();
                handler.postDelayed(new ScreenOnDelayRunnable(), 2000);
            }
        } catch (final Exception e) {
            // ignore
        }
    }
}
