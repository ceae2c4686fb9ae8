/*
 * Carries a bouquet name and a selection flag for a bouquet-creation request. On failure, execute
 * shows the bq_editor_na alert with the error text. On success, it posts a snack message through
 * the controller.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

public final class AddBouquetAction extends AppTask {

    public final String bouquetName;
    public final boolean selected;

    public AddBouquetAction(String name, boolean selected) {
        super("Add bouquet", 2);
        this.bouquetName = name;
        this.selected = selected;
    }

    @Override
    public void execute(Activity activity) {
        if (!succeeded) {
            showAlert(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), errorMessage);
        } else {
            // The snack text is the localized created string, a space, then bouquetName, passed
            // under the SNACK_MESSAGE key.
            EpgController.getOrCreateInstance(activity).runTask(activity.getString(R.string.bq_snack_created) + " " + bouquetName, "SNACK_MESSAGE");
        }
    }

    public String getBouquetName() {
        return bouquetName;
    }

    public boolean isSelected() {
        return selected;
    }
}
