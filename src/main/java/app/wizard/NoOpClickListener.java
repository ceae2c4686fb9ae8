/*
 * Dialog button listener whose onClick is empty, for buttons needing no action.
 */
package app.wizard;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
