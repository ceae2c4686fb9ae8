/*
 * Holds a list of tags to save. On success it queues a TagsUpdateTask; on failure it shows the
 * save-failed error with empty detail text.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;
import app.model2.TimerName;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class SaveTagsAction extends AppTask {

    public final List<TimerName> tags;

    /**
     * The list is stored by reference, not copied, so the caller's later changes are visible
     * through getTags.
     */
    public SaveTagsAction(ArrayList<TimerName> tags) {
        super("Save tags", 2);
        this.tags = tags;
    }

    @Override
    public void execute(Activity activity) {
        if (succeeded) {
            TaskManager.getInstance(activity).addTask(new TagsUpdateTask("Update tags", 2));
        } else {
            EpgController.getOrCreateInstance(activity).showError(activity, activity.getString(R.string.tags_save_failed), "", true);
        }
    }

    public List<TimerName> getTags() {
        return tags;
    }

}
