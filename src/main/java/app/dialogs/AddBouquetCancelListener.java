/*
 * Negative-button handler that cancels the dialog it belongs to, which also dismisses it.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class AddBouquetCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
