/*
 * Shows a themed numeric-input AlertDialog for the before-recording offset, filled from
 * getRangeStart. OK stores the typed text in rangeStart, the neutral button stores an empty
 * string, and both rebuild the range and redraw both offset labels.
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
 * Opens a dialog to edit the offset before the autotimer's recordings in AutoTimerEditFragment2.
 */
public final class OffsetBeforeClickListener implements View.OnClickListener {
   public final AutoTimerEditFragment2 fragment;

   public OffsetBeforeClickListener(AutoTimerEditFragment2 fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View v) {
      MainActivity mainActivity = ContentFragment.mainActivity;
      int themeResId = EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeResId();
      AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, themeResId);
      builder.setTitle(R.string.autotimer_offset_before);
      MainActivity activity = ContentFragment.mainActivity;
      final EditText editText = new EditText(activity);
      // String.valueOf turns a null from getRangeStart into the text "null" instead of throwing.
      editText.setText(String.valueOf(AutoTimerEditFragment2.currentTimer.getRangeStart()));
      editText.setPadding(EpgController.dpToPx(16), EpgController.dpToPx(16), EpgController.dpToPx(16), EpgController.dpToPx(16));
      // Input type 2 is InputType.TYPE_CLASS_NUMBER, which brings up a numeric keyboard.
      editText.setInputType(2);
      builder.setView(editText);
      builder.setPositiveButton(R.string.ok, (dialog, which) -> {
         SearchCriteria timer = AutoTimerEditFragment2.currentTimer;
         // Only rangeStart takes the typed text; rangeEnd is reassigned from its getter before
         // buildRange runs, and the labels are redrawn only after buildRange.
         timer.rangeStart = editText.getText().toString();
         timer.rangeEnd = timer.getRangeEnd();
         timer.buildRange();
         this.fragment.updateOffsetLabels();
      });
      builder.setNeutralButton(R.string.remove_entry, (dialog, which) -> {
         SearchCriteria timer = AutoTimerEditFragment2.currentTimer;
         // The same sequence with an empty start, so updateOffsetLabels shows the "no offset
         // before" text.
         timer.rangeStart = "";
         timer.rangeEnd = timer.getRangeEnd();
         timer.buildRange();
         this.fragment.updateOffsetLabels();
      });
      final Dialog dialog = builder.create();

      // Exceptions from show() are dropped, leaving both range fields untouched.
      try {
         dialog.show();
      } catch (Exception ignored) {
      }
   }
}
