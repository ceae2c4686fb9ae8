/*
 * Shows a pick-list dialog of record types built from the given items. The tapped position is
 * encoded as a pair of strings in the current timer's flags and extra fields, and the item's text
 * is copied into the label. The mapping depends on position only, so the items must be in the
 * expected order. The timer is reached statically through TimerEditFragment.getCurrentTimer().
 */
package app.timer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.core.EpgController;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

public final class RecordTypeClickListener implements View.OnClickListener {
    public final TimerEditFragment fragment;
    public final String[] items;
    public final TextView label;

    public RecordTypeClickListener(TimerEditFragment fragment, String[] items, TextView label) {
        super();
        this.fragment = fragment;
        this.items = items;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        MainActivity context = ContentFragment.mainActivity;
        this.fragment.getClass();
        int theme = EpgController.getOrCreateInstance(ContentFragment.mainActivity).getDialogTheme();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        builder.setTitle(R.string.record_type);
        this.fragment.getClass();
        ArrayAdapter adapter = new ArrayAdapter(ContentFragment.mainActivity, R.layout.dialog_select_item);

        adapter.addAll(this.items);

        DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                RecordTypeClickListener.this.label.setText((CharSequence) adapter.getItem(position));
                if (position == 0) {
                    RecordTypeClickListener.this.fragment.getClass();
                    TimerEditFragment.getCurrentTimer().flags = "0";
                    RecordTypeClickListener.this.fragment.getClass();
                    TimerEditFragment.getCurrentTimer().extra = "0";
                } else if (position == 2) {
                    RecordTypeClickListener.this.fragment.getClass();
                    TimerEditFragment.getCurrentTimer().flags = "0";
                    RecordTypeClickListener.this.fragment.getClass();
                    TimerEditFragment.getCurrentTimer().extra = "1";
                } else {
                    RecordTypeClickListener.this.fragment.getClass();
                    TimerEditFragment.getCurrentTimer().flags = "1";
                    RecordTypeClickListener.this.fragment.getClass();
                    TimerEditFragment.getCurrentTimer().extra = "0";
                }
            }
        };
        builder.setAdapter(adapter, itemListener);
        // The button only closes the dialog; the selection was already applied when the item was
        // tapped.
        builder.setPositiveButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        // Any exception while showing the dialog is swallowed, so the click then does nothing
        // visible.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }

    }
}
