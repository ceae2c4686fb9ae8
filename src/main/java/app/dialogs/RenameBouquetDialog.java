/*
 * Asks for a new name, prefilled with name, and queues a RenameTask with the typed text,
 * targetDir, sourcePath and the overwrite flag. It reuses the add-bouquet layout with its radio
 * group hidden. The fields are read only when OK is pressed, so the setters must run before then.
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
import app.tasks.RenameTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.premium.R;

public final class RenameBouquetDialog extends BaseDialogFragment {
    public String name;
    public String targetDir;

    /**
     * A null targetDir is passed to RenameTask as it is.
     */
    public final void clearTargetDir() {
        this.targetDir = null;
    }

    public final void setName(String str) {
        this.name = str;
    }

    public final void setOverwrite(boolean z) {
        this.overwrite = z;
    }

    public final void setSourcePath(String str) {
        this.sourcePath = str;
    }

    public String sourcePath;
    /**
     * Passed to RenameTask unchanged; this dialog never reads it itself.
     */
    public boolean overwrite;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_addbouquet, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.editTextBouquet);
        // 8 is View.GONE; renaming needs no TV/radio choice.
        inflate.findViewById(R.id.radioGroup).setVisibility(8);
        AlertDialog create = new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.bq_rename).setView(inflate).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String obj = editText.getText().toString();
                // Empty text queues nothing and the dialog just closes.
                if (obj != null && obj.length() > 0) {
                    TaskManager instance = TaskManager.getInstance(RenameBouquetDialog.this.resolveActivity());
                    RenameBouquetDialog renameBouquetDialog = RenameBouquetDialog.this;
                    instance.addTask(new RenameTask(obj, renameBouquetDialog.targetDir, renameBouquetDialog.sourcePath, renameBouquetDialog.overwrite));
                }
            }
        }).setNegativeButton(R.string.cancel, new RenameBouquetCancelListener()).create();
        // The prefill happens after create(), so setName must be called before the dialog is built
        // for the name to show.
        editText.setText(this.name);
        return create;
    }
}
