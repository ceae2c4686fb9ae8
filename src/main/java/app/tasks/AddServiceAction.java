/*
 * Describes a service to add by its label, reference, path and flags. execute alerts only on
 * failure, and isNotRadio classifies the service by the prefix of its path.
 */
package app.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.premium.R;

public final class AddServiceAction extends AppTask {

    public final String name;
    public final String reference;
    public final String path;
    public final int flags;

    /**
     * The first argument becomes the task name handed to the superclass, while the separate label
     * argument fills the name field.
     */
    public AddServiceAction(String name, String label, String reference, String path, int flags) {
        super(name, 4);
        this.name = label;
        this.reference = reference;
        this.path = path;
        this.flags = flags;
    }

    @Override
    public void execute(Activity activity) {
        if (!succeeded) {
            showAlert(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), errorMessage);
        }
    }

    public int getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public String getReference() {
        return reference;
    }

    public boolean isNotRadio() {
        // A null path throws. A path such as "Radio: Favourites" gives false, and any other path
        // gives true.
        return !path.startsWith("Radio: ");
    }
}
