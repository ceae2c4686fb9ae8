/*
 * A button handler that only dismisses its dialog; it is used for positive OK buttons.
 */
package app.dialogs;

import android.content.DialogInterface;

/**
 * Dismiss listener for positive button
 */
public final class PositiveDismissListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
