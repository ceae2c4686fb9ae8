/*
 * Cancels the clicked dialog; used as the timer-conflict dialog's Cancel button.
 */
package app.dialogs;

public final class CancelButtonListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public CancelButtonListener() {
    }
}
