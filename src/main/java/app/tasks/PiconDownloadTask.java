package app.tasks;

import android.content.Context;

import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

import java.util.ArrayList;

/** Downloads the picons of one service or of all services of a bouquet into the picon store. */
public final class PiconDownloadTask extends AppTask {
	/**
	 * Static and shared by all picon tasks; any task finishing its background work clears it.
	 */
	public static boolean running;
	public final ArrayList services;
	public final int dark;

	public PiconDownloadTask(String name, ServiceBouquet bouquet) {
		// The default dark value 0 makes isDark false.
		this(name, bouquet, 0);
	}

	public PiconDownloadTask(String name, ServiceBouquet bouquet, int dark) {
		super(name, 5);
		// Keeps the list getServices returns; a null bouquet throws here.
		this.services = bouquet.getServices();
		this.dark = dark;
	}

	public PiconDownloadTask(String name, ServiceEntry service) {
		super(name, 5);
		// A single service is wrapped in a one-element list, so both constructors give the same
		// shape.
		this.services = new ArrayList();
		this.services.add(service);
		this.dark = 0;
	}

	@Override
	public void doAfterBackground(Context context) {
		running = false;
	}

	public ArrayList getServices() {
		return this.services;
	}

	/** The picons for the light theme are stored under the reference plus "_DARK". */
	public boolean isDark() {
		return this.dark != 0;
	}

}
