/*
 * Asks for a marker name and queues an AddMarkerAction for the bouquet and bouquet name held in
 * the public fields, reusing the add-bouquet layout with its TV/radio choice hidden.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.tasks.AddMarkerAction;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.premium.R;

public final class AddMarkerDialog extends BaseDialogFragment {
    /**
     * Target bouquet and its name; the caller must set both before OK is pressed, since they are
     * read only at that point.
     */
    public ServiceBouquet bouquet;
    public String bouquetName;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_addbouquet, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.editTextBouquet);
        editText.setHint(resolveActivity().getString(R.string.marker_name));
        // 8 is View.GONE, so the radio group takes no space, because a marker has no TV/radio
        // type.
        inflate.findViewById(R.id.radioGroup).setVisibility(8);
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.bq_add_marker).setView(inflate).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String obj = editText.getText().toString();
                // Empty input is ignored: no task is queued and the dialog simply closes.
                if (obj != null && obj.length() > 0) {
                    AddMarkerDialog addMarkerDialog = AddMarkerDialog.this;
                    TaskManager.getInstance(addMarkerDialog.resolveActivity()).addTask(new AddMarkerAction(addMarkerDialog.bouquet, addMarkerDialog.bouquetName, obj));
                }
            }
        }).setNegativeButton(R.string.cancel, new AddMarkerCancelListener()).create();
    }
}
