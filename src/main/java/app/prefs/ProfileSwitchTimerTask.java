/*
 * One-shot timer job: when it fires, it runs the owner's automatic profile check and then cancels
 * the timer it was given, which also drops any other tasks scheduled on that timer.
 */
package app.prefs;

import java.util.Timer;
import java.util.TimerTask;

public final class ProfileSwitchTimerTask extends TimerTask {
    public final AutoProfileSwitch owner;
    public final Timer timer;

    public ProfileSwitchTimerTask(AutoProfileSwitch owner, Timer timer) {
        this.owner = owner;
        this.timer = timer;
    }

    @Override
    public void run() {
        this.owner.checkAndAutoSwitchProfile();
        this.timer.cancel();
    }
}
