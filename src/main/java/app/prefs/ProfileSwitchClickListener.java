/*
 * Dialog button handler that has the controller, created for the owner's context if needed, run
 * SHOW_PROFILE_SWITCH_DIALOG, whichever button was pressed.
 */
package app.prefs;

import android.content.DialogInterface;

import app.core.EpgController;

public final class ProfileSwitchClickListener implements DialogInterface.OnClickListener {
    public final AutoProfileSwitch owner;

    public ProfileSwitchClickListener(AutoProfileSwitch owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EpgController.getOrCreateInstance(this.owner.context).runTask(null, "SHOW_PROFILE_SWITCH_DIALOG");
    }
}
