/*
 * Runnable that builds a dialog from the stored builder and shows it; each run creates a new
 * dialog.
 */
package app.dialogs;

import androidx.appcompat.app.AlertDialog;

public final class ShowDialogTask implements Runnable {
    public final AlertDialog.Builder builder;

    public ShowDialogTask(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public final void run() {
        this.builder.create().show();
    }
}
