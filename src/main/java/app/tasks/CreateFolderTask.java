/*
 * Reacts to creating a folder. On success it saves the new full path as a location for the current
 * profile and reloads the locations. On failure it picks one of two error messages depending on a
 * preference.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;
import app.model2.PathHistory;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.premium.R;

import java.text.MessageFormat;

public final class CreateFolderTask extends AppTask {
    public final String folderName;
    public String parentPath;

    public CreateFolderTask(String parentPath, String folderName) {
        super("Create folder", 2);
        this.parentPath = parentPath;
        this.folderName = folderName;
    }

    @Override
    public final void execute(Activity activity) {
        if (this.succeeded) {
            final String str = MessageFormat.format(activity.getString(R.string.folder_created), this.folderName);
            showToast(activity, str, -1);
            final PathHistory history = new PathHistory();
            // The separator is added to the field itself. For example, "/hdd" with "rec" gives
            // "/hdd/rec", and getParentPath afterwards returns "/hdd/".
            if (!this.parentPath.endsWith("/")) {
                this.parentPath = this.parentPath + "/";
            }
            // Only the new folder's path goes into the history handed to saveLocations.
            history.paths.add(this.parentPath + this.folderName);
            EpgController.getOrCreateInstance(activity).database.saveLocations(history, PreferencesManager.init(activity).getOtherProfileId());
            EpgController.getOrCreateInstance(activity).reloadLocations(true);
        } else if (PreferencesManager.init(activity).getBoolean2("ftp_disabled", true)) {
            EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.picons_ftp_disabled), "", true);
        } else {
            EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.folder_failed), "", true);
        }
    }

    public final String getFolderName() {
        return this.folderName;
    }

    public final String getParentPath() {
        return this.parentPath;
    }
}
