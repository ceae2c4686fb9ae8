package app.tasks;

import app.model2.ServiceEntry;

/** Zaps back to a service after the EPG update of a bouquet went through its services. */
public final class ServiceSelectTask extends AppTask {
	public final ServiceEntry service;
	public final boolean delayed;

	public ServiceSelectTask(ServiceEntry service) {
		super("Select service", 5);
		this.service = service;
		// Always true: the only constructor sets it, so isDelayed holds for every instance.
		this.delayed = true;
	}

	public ServiceEntry getService() {
		return this.service;
	}

	public boolean isDelayed() {
		return this.delayed;
	}

}
