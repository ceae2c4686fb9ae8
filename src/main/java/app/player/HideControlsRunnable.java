/*
 * Hides the player overlays unless the user is interacting with them at the moment it runs.
 */
package app.player;

public final class HideControlsRunnable implements Runnable {
   public final VideoPlayerBase activity;

   public HideControlsRunnable(VideoPlayerBase activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // userInteracting is checked when the task runs, not when it is created.
      if(!activity.userInteracting) {
         activity.hideOverlays(false);
      }
   }
}
