/*
 * Applies the audio delay seek bar to both the player and the activity, and labels it with the
 * chosen delay.
 */
package app.player;

import android.widget.SeekBar;
import android.widget.TextView;

import de.zenrotec.dreamepg.premium.R;

public final class DelaySeekListener implements SeekBar.OnSeekBarChangeListener {

   public final VideoPlayerBase activity;
   public final TextView label;

   public DelaySeekListener(VideoPlayerBase activity, TextView label) {
      this.activity = activity;
      this.label = label;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // The delay for this step is cast to long and then multiplied by 1000 for the player. For
      // example, a delay of 250 is sent as 250000.
      activity.player.setAudioDelay((long) activity.getDelayAt(progress) * 1000);
      // The activity receives the same value, scaled by 1000.
      activity.setAudioDelay(activity.getDelayAt(progress) * 1000);
      // The label shows the delay before scaling, for example "(250)".
      label.setText(activity.getString(R.string.stg_delay) + " (" + activity.getDelayAt(progress) + ")");
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
