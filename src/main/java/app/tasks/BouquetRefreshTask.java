/*
 * Bouquet refresh task. After its background work it announces completion and data availability,
 * and also sends a change event when the changed flag was set during the run.
 */
package app.tasks;

import android.content.Context;

import app.core.EpgController;

public final class BouquetRefreshTask extends AppTask {
	/**
	 * Starts false; the BOUQUET_DATA_CHANGED event depends only on this flag, so it must be set
	 * before doAfterBackground runs.
	 */
	public boolean changed;
	public final boolean locked;
	public boolean extra;

	public BouquetRefreshTask(String name, int type, boolean showIndicator) {
		this(name, type, showIndicator, false);
	}

	public BouquetRefreshTask(String name, int type, boolean showIndicator, boolean enableBackgroundRefresh) {
		super(name, type);
		this.locked = showIndicator;
		this.extra = enableBackgroundRefresh;
		this.changed = false;
	}

	@Override
	public void doAfterBackground(Context context) {
		// The finish event goes out before the availability event, and the optional change event
		// comes last.
		EpgController.getOrCreateInstance(context).runTask("Bouquets", "DATA_UPDATE_FINISH_OTHER");
		EpgController.getOrCreateInstance(context).runTask(null, "BOUQUET_DATA_AVAILABLE");

		if (changed) {
			EpgController.getOrCreateInstance(context).runTask(null, "BOUQUET_DATA_CHANGED");
		}
	}

	public boolean isLocked() {
		return this.locked;
	}

	public boolean isExtra() {
		return this.extra;
	}

}
