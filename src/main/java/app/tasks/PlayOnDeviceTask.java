/*
 * Confirms a successful playback start with a toast reading the start text, ": " and the name.
 * Failure shows nothing.
 */
package app.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.premium.R;

public final class PlayOnDeviceTask extends AppTask {
    public final String path;
    public final String name;

    public PlayOnDeviceTask(String path, String name) {
        super("Play on device", 2);
        this.path = path;
        this.name = name;
    }

    @Override
    public final void execute(Activity activity) {
        if (succeeded) {
            String text = activity.getString(R.string.play_started) + ": " + name;
            showToast(activity, text, -1);
        }
    }

    public final String getName() {
        return this.name;
    }

    public final String getPath() {
        return this.path;
    }
}
