/*
 * When the import-success dialog is dismissed, restarts the owner's activity with the owner's
 * returnClass. Both fields must still be set on the owner when the user closes that dialog.
 */
package app;

import android.content.DialogInterface;

import app.core.EpgController;

public final class BackupDismissListener implements DialogInterface.OnDismissListener {

    public final BackupRestoreDialog owner;

    public BackupDismissListener(final BackupRestoreDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        EpgController.restartActivity(owner.activity, owner.returnClass);
    }

}
