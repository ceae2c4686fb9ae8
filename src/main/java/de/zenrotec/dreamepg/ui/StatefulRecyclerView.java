/*
 * Keeps the layout manager's scroll state in two places: the view's own instance-state Bundle and
 * a static map keyed by adapter state key plus view id. This lets a list get its position back
 * both after view recreation and when an adapter is set again. onRestoreInstanceState parks the
 * bundled state in savedLayoutState until setAdapter applies it, and setAdapter falls back to the
 * map when nothing is parked. With saveState false, all of this is bypassed.
 */
package de.zenrotec.dreamepg.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.decor.EventAdapterBase;

import java.util.HashMap;

public final class StatefulRecyclerView extends RecyclerView {

	/**
	 * Static, so it is shared by every instance and outlives any one view.
	 */
	public static final HashMap<String, Parcelable> layoutStates = new HashMap<String, Parcelable>();

	public Parcelable savedLayoutState;
	public boolean saveState = true;

	public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Any adapter set here must be an EventAdapterBase because of the cast. For example, state key
	 * "now" with view id 42 gives "now_42".
	 */
	private String getUniqueId() {
		if (getAdapter() != null) {
			return  ((EventAdapterBase) getAdapter()).getStateKey() + "_" + getId();
		}

		return "StatefulRecyclerView_" + getId();
	}

	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		// A state that is not a Bundle, such as one saved while saveState was false, goes to super
		// unchanged.
		if (state instanceof Bundle && saveState) {
			Bundle bundle = (Bundle) state;
			savedLayoutState = bundle.getParcelable("layout-manager-state");
			state = bundle.getParcelable("super-state");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public final Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		if (saveState) {
			getUniqueId();
			bundle.putParcelable("super-state", super.onSaveInstanceState());
			if (getLayoutManager() != null) {
				layoutStates.put(getUniqueId(), getLayoutManager().onSaveInstanceState());
				bundle.putParcelable("layout-manager-state", layoutStates.get(getUniqueId()));
			}
		} else
			return super.onSaveInstanceState();

		return bundle;
	}

	@Override
	public void setAdapter(@Nullable Adapter adapter) {
		// super.setAdapter runs first because getUniqueId reads the adapter. A parked state is
		// used once and then cleared.
		super.setAdapter(adapter);
		if (saveState) {
			if (savedLayoutState != null) {
				if (getLayoutManager() != null) {
					getLayoutManager().onRestoreInstanceState(savedLayoutState);
				}
				savedLayoutState = null;
			} else {
				if (layoutStates.get(getUniqueId()) != null) {
					getUniqueId();
					if (getLayoutManager() != null) {
						getLayoutManager().onRestoreInstanceState(layoutStates.get(getUniqueId()));
					}
				}
			}
		}
	}

	public void setSaveState(boolean saveState) {
		this.saveState = saveState;
	}
}
