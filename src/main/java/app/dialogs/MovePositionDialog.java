/*
 * Asks for a new 1-based position and queues a move. A whole bouquet is moved with a
 * ServiceMarkerAction when isBouquetMove is set; otherwise a BouquetEditTask moves service within
 * bouquet. For bouquet moves, TV bouquets are kept below offset and radio bouquets from offset on,
 * so the number the user sees is translated to and from that shared index.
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
import app.model2.ServiceEntry;
import app.tasks.BouquetEditTask;
import app.tasks.ServiceMarkerAction;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.premium.R;

public final class MovePositionDialog extends BaseDialogFragment {
    public ServiceBouquet bouquet;
    public int position;
    /**
     * First shared index for radio bouquets; TV bouquet moves are clamped below it.
     */
    public int offset;
    public boolean isBouquetMove;
    public ServiceEntry service;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_position, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.editTextPosition);
        AlertDialog create = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.svc_change_pos).setView(inflate).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String text = editText.getText().toString();
                if (text != null && text.length() > 0) {
                    // The typed number is 1-based and is turned into a 0-based index.
                    int parseInt = Integer.parseInt(editText.getText().toString()) - 1;
                    if (MovePositionDialog.this.isBouquetMove) {
                        // Radio bouquets are placed from the offset on, TV bouquets before it
                        if (MovePositionDialog.this.bouquet.radio) {
                            // For example, with offset 10, radio input 3 gives 2 + 10 = 12, and
                            // radio input 0 gives 9, which is raised to 10. TV input 15 gives 14,
                            // which is clamped to 9.
                            parseInt += MovePositionDialog.this.offset;
                        }
                        if (MovePositionDialog.this.bouquet.radio && parseInt < MovePositionDialog.this.offset) {
                            parseInt = MovePositionDialog.this.offset;
                        }
                        if (!MovePositionDialog.this.bouquet.radio && parseInt >= MovePositionDialog.this.offset) {
                            parseInt = MovePositionDialog.this.offset - 1;
                        }
                        String str = "Move bq " + MovePositionDialog.this.bouquet.getName() + " to " + parseInt;
                        TaskManager instance = TaskManager.getInstance(MovePositionDialog.this.resolveActivity());
                        MovePositionDialog movePositionDialog = MovePositionDialog.this;
                        // The last argument is true for TV bouquets.
                        instance.addTask(new ServiceMarkerAction(str, movePositionDialog.bouquet, movePositionDialog.bouquet.getReference(), parseInt, !movePositionDialog.bouquet.radio));
                        return;
                    }
                    String str2 = "Move svc " + MovePositionDialog.this.service.getReference() + " to " + parseInt;
                    TaskManager instance2 = TaskManager.getInstance(MovePositionDialog.this.resolveActivity());
                    MovePositionDialog movePositionDialog2 = MovePositionDialog.this;
                    // Service moves use the 0-based index unchanged, with the bouquet's TV flag as
                    // the last argument.
                    instance2.addTask(new BouquetEditTask(str2, movePositionDialog2.service, movePositionDialog2.bouquet, parseInt, !movePositionDialog2.bouquet.radio));
                }
            }
        }).setNegativeButton(R.string.cancel, new MovePositionCancelListener()).create();
        // Prefills the field with the stored position as it is when there is no bouquet or it is a
        // TV bouquet. Otherwise it shows position minus offset; for example, position 14 with
        // offset 10 shows 4.
        ServiceBouquet serviceBouquet = this.bouquet;
        if (serviceBouquet == null || !serviceBouquet.radio) {
            editText.setText(this.position + "");
        } else {
            editText.setText((this.position - this.offset) + "");
        }
        return create;
    }
}
