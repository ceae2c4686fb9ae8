package app.dialogs;

import android.content.DialogInterface;

/**
 * No-op listener for dialog button callbacks
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        // Ignore
    }
}
