/*
 * A button handler that only dismisses its dialog; it is used for the FTP warning's OK button.
 */
package app.dialogs;

import android.content.DialogInterface;

/**
 * Warning dismiss listener
 */
public final class FtpWarningDismissListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
