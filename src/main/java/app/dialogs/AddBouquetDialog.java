/*
 * Builds the create-bouquet dialog, a name field plus a TV/radio choice; its OK button queues an
 * AddBouquetAction on the TaskManager and its Cancel button just cancels.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.tasks.AddBouquetAction;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.premium.R;

public final class AddBouquetDialog extends BaseDialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_addbouquet, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.editTextBouquet);
        final RadioButton radioButton = (RadioButton) inflate.findViewById(R.id.radioButtonTV);
        // The theme id comes from EpgController, so every dialog in this package shares the same
        // dialog theme.
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.create_bq).setView(inflate).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // The TV radio button's checked state is passed as the bouquet type flag, and the
                // name text is queued as typed, even when it is empty.
                TaskManager.getInstance(AddBouquetDialog.this.resolveActivity()).addTask(new AddBouquetAction(editText.getText().toString(), radioButton.isChecked()));
            }
        }).setNegativeButton(R.string.cancel, new AddBouquetCancelListener()).create();
    }
}
