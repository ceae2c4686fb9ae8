/*
 * Opens a number-entry dialog for the start padding of the timer held statically in
 * TimerEditFragment.currentTimer. OK saves the typed number and the neutral button sets the
 * padding to null. Either way the fragment then redraws its offset labels from the stored values.
 */
package app.timer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.core.EpgController;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

public final class OffsetBeforeClickListener implements View.OnClickListener {
    public final TimerEditFragment2 fragment;

    public OffsetBeforeClickListener(TimerEditFragment2 fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MainActivity context = ContentFragment.mainActivity;
        this.fragment.getClass();
        int theme = EpgController.getOrCreateInstance(ContentFragment.mainActivity).getDialogTheme();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        builder.setTitle(R.string.autotimer_offset_before);
        this.fragment.getClass();
        EditText input = new EditText(ContentFragment.mainActivity);
        // A missing padding appears as "0", so confirming without changes stores an explicit 0
        // where there was no offset.
        Integer i = TimerEditFragment.currentTimer.startPadding;
        if (i != null) {
            input.setText(String.valueOf(i));
        } else {
            input.setText("0");
        }
        // Adds 16 dp of padding around the field, converted to pixels for the current screen
        // density.
        input.setPadding(EpgController.dpToPx(16), EpgController.dpToPx(16), EpgController.dpToPx(16), EpgController.dpToPx(16));
        // The plain number input type allows digits only, so negative values cannot be entered.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                Integer offset;
                try {
                    offset = Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                TimerEditFragment.currentTimer.startPadding = offset;

                // The labels are rebuilt from currentTimer, so this call has to follow the
                // assignment.
                OffsetBeforeClickListener.this.fragment.refreshOffsetLabels();
            }
        };
        builder.setPositiveButton(R.string.ok, okListener);

        DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing to null shows the "no offset before" text instead of a number.
                TimerEditFragment.currentTimer.startPadding = null;
                OffsetBeforeClickListener.this.fragment.refreshOffsetLabels();
            }
        };
        builder.setNeutralButton(R.string.remove_entry, removeListener);
        Dialog dialog = builder.create();
        try {
            // Any exception while showing the dialog is swallowed, so the click then has no
            // effect.
            dialog.show();
        } catch (Exception ignored) {
        }

    }
}
