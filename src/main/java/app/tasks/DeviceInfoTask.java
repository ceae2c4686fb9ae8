package app.tasks;

/**
 * Device info task with a fixed name and no behavior of its own.
 */
public final class DeviceInfoTask extends AppTask {

	public DeviceInfoTask() {
		super("DeviceInfo", 4);
	}

}
