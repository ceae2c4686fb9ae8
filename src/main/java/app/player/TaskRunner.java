/*
 * Runnable that, when run, calls hideSystemUi on the player activity given at construction.
 */
package app.player;

public final class TaskRunner implements Runnable {
    public final BasePlayerActivity activity;

    public TaskRunner(BasePlayerActivity exoPlayerSafeTV) {
        this.activity = exoPlayerSafeTV;
    }

    @Override
    public final void run() {
        this.activity.hideSystemUi();
    }
}
