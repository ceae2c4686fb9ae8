/*
 * Task holding an Android Service instance alongside its name and type; its execute override does
 * nothing.
 */
package app.tasks;

import android.app.Activity;
import android.app.Service;

public final class ServiceTask extends AppTask {
	public final Service service;

	public ServiceTask(String name, int refresh, Service service) {
		super(name, refresh);
		this.service = service;
	}

	@Override
	public void execute(Activity context) {
	}

	public Service getService() {
		return this.service;
	}

}
