/*
 * Opens RecordingPathDialog2 when clicked, seeded with the owner's current location and the main
 * activity. The owner itself is handed over as locationService.
 */
package app.autotimer;

import android.app.FragmentManager;
import android.view.View;

import app.ContentFragment;
import app.dialogs.RecordingPathDialog2;

public final class RecordingPathClickListener implements View.OnClickListener {
    public final AutoTimerEditFragment2 owner;

    public RecordingPathClickListener(final AutoTimerEditFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        // The fragment manager and the location are read from the owner at click time, so each
        // dialog starts from the latest path. Failures from show() are swallowed.
        final FragmentManager fm = owner.getFragmentManager();
        final RecordingPathDialog2 recordingPathDialog = new RecordingPathDialog2();
        recordingPathDialog.activity = ContentFragment.mainActivity;
        recordingPathDialog.locationService = owner;
        recordingPathDialog.local_currentPath = owner.getLocation();

        try {
            recordingPathDialog.show(fm, "fragment_recordingpath_dialog");
        } catch (Exception e) { // NOSONAR
        }
    }
}
