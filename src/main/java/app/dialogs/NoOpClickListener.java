package app.dialogs;

import android.content.DialogInterface;

/**
 * Simple dialog click listener that does nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * Empty body, because AlertDialog buttons dismiss the dialog after this returns.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
