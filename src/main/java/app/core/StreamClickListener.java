/*
 * Dialog button handler that queues a StreamCommand for its service on the activity's TaskManager,
 * named "Stream " plus the service name and carrying the autoStart and silent flags.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

import app.model2.ServiceEntry;
import app.tasks.StreamCommand;
import app.tasks.TaskManager;

/**
 * StreamClickListener. Starts the stream of the service, if there is one.
 * 
 */
public final class StreamClickListener implements DialogInterface.OnClickListener {
    public final EpgController controller;
    public final ServiceEntry service;
    public final Activity activity;
    public final String name;
    /**
     * Passed to StreamCommand unchanged, like silent.
     */
    public final boolean autoStart;
    public final boolean silent;

    // Click listener constructor with data
    public StreamClickListener(Activity a, EpgController ctl, ServiceEntry v, String serviceName, boolean auto, boolean silent2) {
        this.controller = ctl;
        this.service = v;
        this.activity = a;
        this.name = serviceName;
        this.autoStart = auto;
        this.silent = silent2;
    }

    // Click listener method
    @Override
    public final void onClick(DialogInterface d, int which) {
        // The pressed button is ignored; with no service the click does nothing.
        if (service != null) {
            TaskManager.getInstance(activity).addTask(new StreamCommand("Stream " + name, service, autoStart, silent));
        }
    }
}
