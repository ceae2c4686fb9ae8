/*
 * Click listener that does nothing, used for the backup dialog's cancel button, so the dialog just
 * closes.
 */
package app;

import android.content.DialogInterface;

public final class BackupCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // nop
    }

}
