package app.tasks;

import app.model2.ServiceBouquet;

/** Loads the now/next events of one bouquet (the players' event update). */
public final class BouquetUpdateTask2 extends AppTask {
	public final ServiceBouquet bouquet;

	public BouquetUpdateTask2(String name, ServiceBouquet bouquet) {
		// Priority 4, like MovieInfoTask and MoviePositionSaveTask.
		super(name, 4);
		this.bouquet = bouquet;
	}

	public ServiceBouquet getBouquet() {
		return this.bouquet;
	}

}
