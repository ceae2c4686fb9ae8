package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import app.model2.ServiceEntry;
import app.tasks.StreamCommand;
import app.tasks.TaskManager;
import app.tasks.ZapTask;

/**
 * ZapStreamListener (for dialog buttons). Zaps to the service and then starts its stream.
 * 
 */
public final class ZapStreamListener implements DialogInterface.OnClickListener {
	public final EpgController controller;
	public final Activity activity;
	public final String name;
	public final ServiceEntry service;
	public final boolean autoStart;
	public final boolean silent;

	// Listener with data
	public ZapStreamListener(Activity a, EpgController ctl, ServiceEntry service2, String serviceName, boolean auto, boolean silent2) {
		this.controller = ctl;
		this.activity = a;
		this.name = serviceName;
		this.service = service2;
		this.autoStart = auto;
		this.silent = silent2;
	}

	// Click listener method
	@Override
	public final void onClick(DialogInterface d, int which) {
		TaskManager.getInstance(activity).addTask(new ZapTask("Zap" + name, 2, service, false, true));
		// then, a second later and without holding the screen, also start the stream
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				TaskManager.getInstance(activity).addTask(new StreamCommand("Stream " + name, service, autoStart, silent));
			}
		}, 1000);
	}
}
