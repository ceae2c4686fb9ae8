/*
 * Dialog button listener that takes no action of its own when a button is pressed.
 */
package app.prefs;

import android.content.DialogInterface;

import de.zenrotec.dreamepg.MainActivity;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = MainActivity.tabIndex;
    }

}
