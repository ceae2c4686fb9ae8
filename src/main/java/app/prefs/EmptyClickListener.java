/*
 * Dialog button handler with an empty body, for buttons that need a listener but no action.
 */
package app.prefs;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No-op
    }
}
