/*
 * When run, creates and shows a location result notice from a prepared builder on the thread
 * running it. An exception from show is ignored.
 */
package app.dialogs;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

public final class LocationResultRunnable  implements Runnable {
	public final AlertDialog.Builder builder;

	public LocationResultRunnable(final AlertDialog.Builder builder) {
		this.builder = builder;
	}

	@Override
    public final void run() {
		final Dialog di = builder.create();
		try {
			di.show();
		} catch (final Exception e) {
		}
	}
}
