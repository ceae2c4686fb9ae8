/*
 * Dialog button listener that cancels the dialog whose button was clicked.
 */
package app.wizard;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
