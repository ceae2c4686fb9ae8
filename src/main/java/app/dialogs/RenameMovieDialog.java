/*
 * Asks for a new movie name and queues a RenameMovieTask with directory, fileName, the old name
 * and the typed name. setNewName supplies the current name before the dialog is created.
 * onCreateDialog copies that name into oldName and prefills the field, and OK then overwrites
 * newName with the typed text.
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
import app.tasks.RenameMovieTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.premium.R;

public final class RenameMovieDialog extends BaseDialogFragment {
    public String directory;
    public String fileName;
    /**
     * Holds the current name until OK is pressed, then the typed one.
     */
    public String newName;
    public String oldName;

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = LayoutInflater.from(resolveActivity()).inflate(R.layout.fragment_dialog_rename, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.editTextNewName);
        // oldName is taken from newName here, so it reflects whatever setNewName held when the
        // dialog was built.
        this.oldName = this.newName;
        editText.setText(this.oldName);
        return new AlertDialog.Builder(resolveActivity(), EpgController.getOrCreateInstance(resolveActivity()).darkDialog()).setTitle(R.string.movie_rename_title).setView(inflate).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                RenameMovieDialog.this.newName = editText.getText().toString();
                // An empty name queues nothing, while an unchanged name is still queued.
                if (RenameMovieDialog.this.newName.length() > 0) {
                    RenameMovieDialog renameMovieDialog = RenameMovieDialog.this;
                    TaskManager.getInstance(renameMovieDialog.resolveActivity()).addTask(new RenameMovieTask(renameMovieDialog.directory, RenameMovieDialog.this.fileName, RenameMovieDialog.this.oldName, RenameMovieDialog.this.newName));
                }
            }
        }).setNegativeButton(R.string.cancel, new RenameMovieCancelListener()).create();
    }

    public final void setDirectory(String str) {
        this.directory = str;
    }

    public final void setFileName(String str) {
        this.fileName = str;
    }

    public final void setNewName(String str) {
        this.newName = str;
    }
}
