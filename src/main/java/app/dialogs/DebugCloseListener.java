/*
 * Positive-button listener for the debug dialog; the AlertDialog dismisses itself after the click.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class DebugCloseListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        int i = DebugLogDialog.clickCount;
    }
}
