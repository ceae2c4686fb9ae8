/*
 * Clears screenOffPending when posted by ScreenStateReceiver's screen-on delay.
 */
package app.prefs;

public final class ScreenOnDelayRunnable implements Runnable {
    @Override
    public final void run() {
        ScreenStateReceiver.screenOffPending = false;
    }
}
