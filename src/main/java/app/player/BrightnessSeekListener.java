/*
 * Applies the brightness seek bar to the player screen and shows the current step beside the
 * setting's name.
 */
package app.player;

import android.widget.SeekBar;
import android.widget.TextView;

import de.zenrotec.dreamepg.premium.R;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {

   public final VideoPlayerBase activity;
   public final TextView label;

   public BrightnessSeekListener(VideoPlayerBase activity, TextView label) {
      this.activity = activity;
      this.label = label;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Progress is scaled down by ten. For example, step 7 becomes a brightness of 0.7F.
      activity.setScreenBrightness((float)progress / 10.0F);
      // The label shows the raw step, not the scaled value, for example "(7)".
      label.setText(activity.getString(R.string.stg_brightness) + " (" + progress + ")");
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
