package app.adapters;

import android.view.View;

import app.core.EpgController;
import app.model2.ServiceEntry;

/** Click on a picon of the grid: marks it and reports the service (SERVICE_CLICKED) to the screen showing the grid. */
public final class PiconClickListener implements View.OnClickListener {
	public final PiconAdapter adapter;
	public final ServiceEntry service;

	public PiconClickListener(PiconAdapter adapter, ServiceEntry service) {
		this.adapter = adapter;
		this.service = service;
	}

	@Override
	public void onClick(View view) {
		// The picon is marked before the service is passed as the task object with
		// SERVICE_CLICKED.
		adapter.setSelected(service);
		EpgController.getOrCreateInstance(adapter.activity).runTask(service, "SERVICE_CLICKED");
	}
}
