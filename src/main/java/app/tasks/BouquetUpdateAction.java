/*
 * Carries a description, a reference and a type for a bouquet update. execute shows the
 * bq_editor_na alert only on failure, and isNotRadio tests the prefix of the type.
 */
package app.tasks;

import android.app.Activity;

import de.zenrotec.dreamepg.premium.R;

public final class BouquetUpdateAction extends AppTask {

    public final String name;
    public final String reference;
    public final String type;

    /**
     * The first argument goes to the superclass as the task name, and description fills the name
     * field that getName returns.
     */
    public BouquetUpdateAction(String name, String description, String reference, String type) {
        super(name, 4);
        this.name = description;
        this.reference = reference;
        this.type = type;
    }

    @Override
    public void execute(Activity activity) {
        if (!succeeded) {
            showAlert(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), errorMessage);
        }
    }

    public String getName() {
        return name;
    }

    public String getReference() {
        return reference;
    }

    public boolean isNotRadio() {
        // A type starting with "Radio: " gives false; a null type throws.
        return !type.startsWith("Radio: ");
    }
}
