/*
 * Carries a bouquet name and a reference for a deletion request. On success, execute posts a snack
 * message; on failure, it shows the bq_editor_na alert.
 */
package app.tasks;

import android.app.Activity;

import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

public final class DeleteBouquetAction extends AppTask {

    public final String bouquetName;
    public final String reference;

    public DeleteBouquetAction(String name, String reference) {
        super("Delete bouquet", 2);
        this.bouquetName = name;
        this.reference = reference;
    }

    @Override
    public void execute(Activity activity) {
        if (succeeded) {
            // The snack text is the localized deleted string, a space, then reference rather than
            // bouquetName.
            EpgController.getOrCreateInstance(activity).runTask(activity.getString(R.string.bq_snack_deleted) + " " + reference, "SNACK_MESSAGE");
        } else {
            showAlert(activity, activity.getString(R.string.bq_editor_na_title), activity.getString(R.string.bq_editor_na_msg), errorMessage);
        }
    }

    public String getBouquetName() {
        return bouquetName;
    }

    public boolean isNotRadio() {
        // A null reference throws; a reference starting with "Radio: " gives false.
        return !reference.startsWith("Radio: ");
    }

}
