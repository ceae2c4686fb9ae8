/*
 * Immutable record of one bouquet edit: the service, the bouquet, a position and an enabled flag,
 * all set once in the constructor and read back through getters.
 */
package app.tasks;

import android.app.Activity;

import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

public final class BouquetEditTask extends AppTask {
	public final ServiceBouquet bouquet;
	public final int position;
	public final ServiceEntry service;
	public final boolean enabled;

	public BouquetEditTask(String name, ServiceEntry service, ServiceBouquet bouquet, int pos, boolean enabled) {
		super(name, 4);
		this.bouquet = bouquet;
		this.position = pos;
		this.service = service;
		this.enabled = enabled;
	}

	/**
	 * No follow-up runs here after the task completes.
	 */
	@Override
	public void execute(Activity context) {
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public ServiceBouquet getBouquet() {
		return this.bouquet;
	}

	public int getPosition() {
		return this.position;
	}

	public ServiceEntry getService() {
		return this.service;
	}

}
