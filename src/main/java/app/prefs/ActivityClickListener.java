/*
 * Dialog button handler that fetches the shared EpgController for the held MainActivity and then
 * asks EpgController to open the premium link for that activity.
 */
package app.prefs;

import android.content.DialogInterface;

import app.core.EpgController;
import de.zenrotec.dreamepg.MainActivity;

public final class ActivityClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        EpgController.getOrCreateInstance(activity).getClass();
        EpgController.openPremiumLink(activity);
    }
}
