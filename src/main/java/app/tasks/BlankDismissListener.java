/*
 * Dialog button listener with an empty click handler, so the button only closes.
 */
package app.tasks;

import android.content.DialogInterface;

public final class BlankDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

    }
}
