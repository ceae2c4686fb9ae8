/*
 * Updates a single bouquet; after the background step it sends the same finish and availability
 * events as the full bouquet refresh, but never a changed event.
 */
package app.tasks;

import android.content.Context;

import app.core.EpgController;
import app.model2.ServiceBouquet;

public final class BouquetUpdateTask extends AppTask {
	public final ServiceBouquet bouquet;

	public BouquetUpdateTask(String name, ServiceBouquet bouquet) {
		super(name, 2);
		this.bouquet = bouquet;
	}

	@Override
	public void doAfterBackground(Context context) {
		EpgController.getOrCreateInstance(context).runTask("Bouquets", "DATA_UPDATE_FINISH_OTHER");
		EpgController.getOrCreateInstance(context).runTask(null, "BOUQUET_DATA_AVAILABLE");
	}

	public ServiceBouquet getBouquet() {
		return this.bouquet;
	}

}
