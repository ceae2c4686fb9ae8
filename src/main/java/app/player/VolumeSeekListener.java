/*
 * Passes the volume seek bar position straight to the player activity and shows it beside the
 * setting's name.
 */
package app.player;

import android.widget.SeekBar;
import android.widget.TextView;

import de.zenrotec.dreamepg.premium.R;

public final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

   public final VideoPlayerBase activity;
   public final TextView label;

   public VolumeSeekListener(VideoPlayerBase activity, TextView label) {
      this.activity = activity;
      this.label = label;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // No scaling is applied. Step 35 sets volume 35.
      activity.setVolume(progress);
      // The label repeats the same value, for example "(35)".
      label.setText(activity.getString(R.string.stg_volume) + " (" + progress + ")");
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
