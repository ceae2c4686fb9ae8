/*
 * Refreshes the seek time display of the activity that owns the given WaitTask when run.
 */
package app.player;

public final class UpdateRunnable implements Runnable {
   public final VideoPlayerBase.WaitTask owner;

   public UpdateRunnable(VideoPlayerBase.WaitTask owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Reaches the activity through the WaitTask's activity field.
      owner.activity.updateSeekTimes();
   }
}
