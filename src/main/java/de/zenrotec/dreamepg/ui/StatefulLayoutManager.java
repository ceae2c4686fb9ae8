/*
 * A LinearLayoutManager that applies a requested scroll position once, on the first layout pass
 * that has items, and logs any exception thrown during layout instead of passing it on. A saved
 * state being restored cancels that request.
 */
package de.zenrotec.dreamepg.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.EpgController;

public class StatefulLayoutManager extends LinearLayoutManager {

	/**
	 * Public so other code can request a position; NO_POSITION means no request is pending.
	 */
	public int pendingPosition = RecyclerView.NO_POSITION;
	public int pendingOffset = -1;

	public StatefulLayoutManager(Activity context) {
		super(context);
	}

	@Override
	public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {

			// Waits until the adapter reports items so the scroll targets real data, then clears
			// the request so later layouts don't jump back.
			if (pendingPosition != RecyclerView.NO_POSITION && state.getItemCount() > 0) {
				scrollToPositionWithOffset(pendingPosition, pendingOffset);
				pendingPosition = RecyclerView.NO_POSITION;
				pendingOffset = -1;
			}
			super.onLayoutChildren(recycler, state);
		} catch (Exception e) {
			EpgController.logException("Exception in onLayoutChildren", e);
		}

	}

	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		// Clearing the pending request lets the restored saved position take effect.
		pendingPosition = RecyclerView.NO_POSITION;
		pendingOffset = -1;
		super.onRestoreInstanceState(state);
	}

	public StatefulLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final boolean supportsPredictiveItemAnimations() {
		return false;
	}

}
