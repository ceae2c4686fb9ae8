/*
 * A button handler that only dismisses the dialog it belongs to, whichever button was pressed.
 */
package app.dialogs;

import android.content.DialogInterface;

/**
 * Dismiss listener for cancel button
 */
public final class CancelDismissListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
