/*
 * Carries a marker bouquet, a description, a position and a flag for a service marker request.
 * execute shows the bq_editor_na alert only on failure.
 */
package app.tasks;

import android.app.Activity;

import app.model2.ServiceBouquet;

import de.zenrotec.dreamepg.premium.R;

public final class ServiceMarkerAction extends AppTask {

    public final String name;
    public final int position;
    public final ServiceBouquet marker;
    public final boolean enabled;

    /**
     * name keeps description, while the first argument goes to the superclass as the task name;
     * the boolean b becomes enabled.
     */
    public ServiceMarkerAction(String name, ServiceBouquet marker, String description, int position, boolean b) {
        super(name, 4);
        this.name = description;
        this.position = position;
        this.marker = marker;
        this.enabled = b;
    }

    @Override
    public void execute(Activity activity) {
        if (!succeeded) {
            showAlert(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), errorMessage);
        }
    }

    public ServiceBouquet getMarker() {
        return marker;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
