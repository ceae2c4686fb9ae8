/*
 * A button handler that only dismisses its dialog; it is used for neutral OK buttons.
 */
package app.dialogs;

import android.content.DialogInterface;

/**
 * Neutral dismiss listener
 */
public final class NeutralDismissListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
