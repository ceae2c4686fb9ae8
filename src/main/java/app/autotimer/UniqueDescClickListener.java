/*
 * Shows a themed list of unique-description labels and stores the tapped index in offset on the
 * shared AutoTimerEditFragment2.currentTimer. The label is copied into valueView. Cancel only
 * closes the dialog, and failures from show() are swallowed.
 */
package app.autotimer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

public final class UniqueDescClickListener implements View.OnClickListener {
    public final TextView valueView;
    public final String[] items;
    public final AutoTimerEditFragment2 owner;

    public UniqueDescClickListener(final AutoTimerEditFragment2 owner, final String[] items, final TextView valueView) {

        this.owner = owner;
        this.items = items;
        this.valueView = valueView;
    }

    @Override
    public void onClick(final View v) {
        Dialog dialog;
        AlertDialog.Builder b1 = new AlertDialog.Builder(ContentFragment.mainActivity, EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeResource());
        b1.setTitle(R.string.autotimer_unique_desc);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ContentFragment.mainActivity, R.layout.dialog_select_item);
        adapter.addAll(items);

        b1.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                valueView.setText(adapter.getItem(which));
                // The raw index is stored with no mapping, so offset always equals the row number.
                // For example, tapping the third item stores 2.
                AutoTimerEditFragment2.currentTimer.offset = which;
            }
        });

        // Cancel is a listener-less positive button, so it leaves offset unchanged.
        b1.setPositiveButton(R.string.cancel, null);

        dialog = b1.create();

        try {
            dialog.show();
        } catch (Exception e) { // NOSONAR
        }
    }
}
