/*
 * Shows a themed numeric-input AlertDialog for the autotimer's length limit. OK hands the typed
 * text to currentTimer.setCount, the neutral button passes an empty string, and both then call
 * updateMaxLengthLabel.
 */
package app.autotimer;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.core.EpgController;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

/**
 * Opens a dialog to edit the maximum duration of the autotimer in AutoTimerEditFragment2.
 */
public final class MaxLengthClickListener implements View.OnClickListener {
   public final AutoTimerEditFragment2 fragment;

   public MaxLengthClickListener(AutoTimerEditFragment2 fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View v) {
      MainActivity mainActivity = ContentFragment.mainActivity;
      int themeResId = EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeResId();
      AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, themeResId);
      builder.setTitle(R.string.autotimer_maxlength);
      MainActivity activity = ContentFragment.mainActivity;
      final EditText editText = new EditText(activity);
      // The box starts from limit, while the label is drawn from getCountText.
      editText.setText(AutoTimerEditFragment2.currentTimer.limit + "");
      editText.setPadding(EpgController.dpToPx(16), EpgController.dpToPx(16), EpgController.dpToPx(16), EpgController.dpToPx(16));
      editText.setInputType(2);
      builder.setView(editText);
      builder.setPositiveButton(R.string.ok, (dialog, which) -> {
         // The text is passed unparsed, so blank input reaches setCount exactly as typed.
         AutoTimerEditFragment2.currentTimer.setCount(editText.getText().toString());
         this.fragment.updateMaxLengthLabel();
      });
      builder.setNeutralButton(R.string.remove_entry, (dialog, which) -> {
         // An empty count makes updateMaxLengthLabel show the no-restriction text.
         AutoTimerEditFragment2.currentTimer.setCount("");
         this.fragment.updateMaxLengthLabel();
      });
      final Dialog dialog = builder.create();

      // A throwing show() is ignored, so the limit is left unchanged.
      try {
         dialog.show();
      } catch (Exception ignored) {
      }
   }
}
