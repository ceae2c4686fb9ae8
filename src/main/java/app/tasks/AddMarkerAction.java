/*
 * Holds a marker bouquet and two strings for a marker-insertion request. execute reacts only to
 * failure, showing the bq_editor_na alert with the error text, and does nothing on success.
 */
package app.tasks;

import android.app.Activity;

import app.model2.ServiceBouquet;

import de.zenrotec.dreamepg.premium.R;

public final class AddMarkerAction extends AppTask {

    public final ServiceBouquet marker;
    public final String reference;
    public final String name;

    public AddMarkerAction(ServiceBouquet marker, String reference, String text) {
        super("Add marker", 2);
        // reference stores the third argument, which getText returns, and name stores the second
        // argument, which getLabel returns.
        this.marker = marker;
        this.reference = text;
        this.name = reference;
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

    public String getText() {
        return reference;
    }

    public String getLabel() {
        return name;
    }
}
