/*
 * Runnable that builds and shows an AlertDialog from a prepared builder when run, which must be on
 * a thread with a Looper, normally the main thread.
 */
package de.zenrotec.dreamepg;

import androidx.appcompat.app.AlertDialog;

public final class MovieDialogShowRunnable implements Runnable {
    public final AlertDialog.Builder builder;

    public MovieDialogShowRunnable(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public final void run() {
        builder.create().show();
    }
}
