/*
 * Click listener for the OK button of location result notices; it closes the notice.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class NoticeDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
