/*
 * Shows the services of one bouquet as a list whose rows can be selected and moved. The
 * constructor and refresh each start a LoadServicesTask on the controller's thread pool. That task
 * queries the services for the bouquet's sortOrder in the background, then on the main thread
 * swaps in the cursor, restores the scroll position saved under currentFilter and switches between
 * the list and the empty view. bindView builds a ServiceEntry from each row. It wires row and logo
 * clicks to selection, queues a BouquetEditTask from the up and down buttons, and opens
 * MovePositionDialog from the position label.
 */
package app.list;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.ContentFragment;
import app.core.EpgController;
import app.decor.BaseEventAdapter;
import app.decor.Listener;
import app.dialogs.MovePositionDialog;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.BouquetEditTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

public final class BouquetDetailAdapter extends BaseEventAdapter {

	/**
	 * The bouquet being shown: its sortOrder selects the rows in getCursorData and becomes each
	 * entry's serviceType, and its radio flag, inverted, is passed to every move task.
	 */
	public final ServiceBouquet bouquet;
	/**
	 * Replaces the list when a load returns no rows; when null, the list's visibility is left as
	 * it is.
	 */
	@Nullable
	public final TextView emptyView;
	public final Drawable enabledIcon;
	public final Drawable markerIcon;
	/**
	 * Set to true in the constructor, so toggleSelection always hands over to the base class.
	 */
	public final boolean clickable;

	/**
	 * Instantiates a new bouquet detail adapter.
	 */
	public BouquetDetailAdapter(Activity activity, String[] columns, int[] layout,
								Activity mainActivity, ContentFragment actionListener,
								ListView listView,
								ServiceBouquet bouquet,
								@Nullable TextView emptyView, Listener listener) {
		super(activity, R.layout.listitem_bouquet, columns, layout, mainActivity, actionListener, listView, listener, 0);
		// Key under which ContentFragment saves and restores this list's scroll position.
		this.currentFilter = "BQ_DETAIL";

		this.bouquet = bouquet;
		clickable = true;
		this.emptyView = emptyView;
		this.enabledIcon = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_bouquets_enabled);
		this.markerIcon = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_marker);

		int id = listView.getId();
		// Held in the base class field; LoadServicesTask.onPostExecute clears it when the load
		// completes.
		loadTask = new LoadServicesTask(this);
		((LoadServicesTask) loadTask).executeOnExecutor(EpgController.getOrCreateInstance(activity).getThreadPool());
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// Get holder
		final CheckListItemHolder holder = (CheckListItemHolder) getViewHolder(cursor, view);
		// Built from the same cursor row, so entry.serviceId is the row's 0-based pos column.
		final ServiceEntry entry = (ServiceEntry) createEvent(cursor, holder);
		// Click listener on row
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelection(view, entry);
			}
		});

		updateSelectionBackground(view, entry);

		// Set title text
		holder.titleText.setText(cursor.getString(holder.firstPosition));

		// Set icon, flagged entries get the marker icon
		if (entry.flagged2) {
			// Flagged rows get the marker icon in a button widened to 220 with large icons, or to
			// 100 otherwise.
			if (largeIcons)
				holder.firstButton.getLayoutParams().width = 220;
			else
				holder.firstButton.getLayoutParams().width = 100;

			holder.firstButton.setImageDrawable(markerIcon);
		} else {

			// When the base helper returns false for this reference and name, the generic enabled
			// icon is set instead.
			if (!bindEventViewsSimple(cursor.getString(holder.secondPosition),
					cursor.getString(holder.firstPosition),
					holder.firstButton, null, cursor.getPosition(), false, null, false, false, 0, atLeastAndroidN)) {
				holder.firstButton.setImageDrawable(enabledIcon);
			}

		}

		holder.firstButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelection(view, entry);
			}

		});

		// Positions are 0-based, so the row at pos 0 has no up button; a row at pos 3 queues a
		// move to 2.
		if (entry.serviceId > 0) {
			holder.secondButton.setVisibility(View.VISIBLE);

			holder.secondButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Move up. The service id starts with 0
					TaskManager.getInstance(activity).addTask(
							new BouquetEditTask("Move svc " + entry.getReference() + " to " + (entry.serviceId - 1), entry,
									bouquet, entry.serviceId - 1, !bouquet.radio));
				}
			});
		} else
			holder.secondButton.setVisibility(View.INVISIBLE);

		// Down is offered only below the last row index: with 5 rows the row at pos 4 hides it.
		// INVISIBLE keeps the button's space, so the rows stay aligned.
		if (entry.serviceId < getCount() - 1) {
			holder.thirdButton.setVisibility(View.VISIBLE);

			holder.thirdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Move down. The service id starts with 0
					TaskManager.getInstance(activity).addTask(
							new BouquetEditTask("Move svc " + entry.getReference() + " to " + (entry.serviceId + 1), entry,
									bouquet, entry.serviceId + 1, !bouquet.radio));
				}
			});
		} else
			holder.thirdButton.setVisibility(View.INVISIBLE);

		holder.subtitleText.setVisibility(View.VISIBLE);
		// Shown 1-based, so pos 0 displays "1".
		holder.subtitleText.setText("" + (entry.serviceId + 1));
		holder.subtitleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Let the user enter the new position
				FragmentManager fragmentManager = activity.getFragmentManager();
				MovePositionDialog newFragment = new MovePositionDialog();
				try {
					// The dialog receives the 1-based position, and isBouquetMove false marks this
					// as a service move inside the bouquet. Any exception while setting up or
					// showing the dialog is swallowed, and the list stays unchanged.
					newFragment.position = entry.serviceId + 1;
					newFragment.bouquet = bouquet;
					newFragment.isBouquetMove = false;
					newFragment.service = entry;
					newFragment.show(fragmentManager, "fragment_pos_dialog");
				} catch (Exception e) {
					// Ignore
				}
			}
		});

	}

	@Override
	public Cursor getCursorData() {
		// Called from LoadServicesTask.doInBackground, so it runs off the main thread.
		return EpgController.getOrCreateInstance(context).database.queryServices(bouquet.sortOrder, PreferencesManager.init(context).getOtherProfileId());
	}

	@Override
	public void refresh(int listType) {
		// The position is saved before reloading so that onPostExecute can scroll back to it.
		ContentFragment.savePosition((ListView) listView, currentFilter);

		loadTask = new LoadServicesTask(this);
		((LoadServicesTask) loadTask).executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
	}

	@Override
	public boolean toggleSelection(View view, EpgEvent entry) {
		if (clickable) {
			super.toggleSelection(view, entry);

			return true;
		}

		return false;
	}

	@Override
	public int getContextMenuResId() {
		return R.menu.menu_actionbar_bouquet_detail;
	}

	@Override
	public RowHolder createViewHolder(Cursor cursor, View view) {
		// When view is null, only the pos index is resolved; the title, reference and button
		// fields stay unset.
		CheckListItemHolder vh = new CheckListItemHolder();
		if (view != null) {
			vh.titleText = (TextView) view.findViewById(R.id.eventNameLabel);
			vh.subtitleText = (TextView) view.findViewById(R.id.textViewPosition);
			vh.firstButton = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			vh.firstPosition = cursor.getColumnIndexOrThrow("servicename");
			vh.secondPosition = cursor.getColumnIndexOrThrow("serviceref");
			vh.secondButton = (ImageButton) view.findViewById(R.id.imageButtonUp);
			vh.thirdButton = (ImageButton) view.findViewById(R.id.imageButtonDown);
		}

		vh.fourthPosition = cursor.getColumnIndexOrThrow("pos");

		return vh;
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, RowHolder vh) {
		ServiceEntry entry = new ServiceEntry();
		CheckListItemHolder vhi = (CheckListItemHolder) vh;

		entry.setTitle(cursor.getString(vhi.firstPosition));
		entry.setReference(cursor.getString(vhi.secondPosition));
		entry.serviceId = cursor.getInt(vhi.fourthPosition);
		entry.serviceType = bouquet.sortOrder;

		return entry;
	}

	@Override
	public void onPageChanged(int position) {
		// Not needed

	}

	/**
	 * Runs the service query on the executor and applies the result on the main thread.
	 */
	public static final class LoadServicesTask extends AsyncTask<Void, Void, Void> {
		public final BouquetDetailAdapter owner;

		public Cursor cursor;

		public LoadServicesTask(BouquetDetailAdapter owner) {
			this.owner = owner;
		}

		@Override
		public void onPreExecute() {
			// NA
		}

		@Override
		public Void doInBackground(Void... result) {
			cursor = owner.getCursorData();

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Cleared first so the adapter no longer refers to a finished task.
			owner.loadTask = null;

			// A null cursor leaves the current rows, scroll position and empty view as they were.
			if (cursor != null) {
				owner.changeCursor(cursor);

				// A saved position is applied only when it is non-negative; updateRefreshForView
				// then runs for the list.
				int pos = ContentFragment.getPosition(((ListView) owner.listView).getId(), owner.currentFilter);
				if (pos >= 0) {
					((ListView) owner.listView).setSelectionFromTop(pos, 0);
					owner.actionListener.updateRefreshForView((ListView) owner.listView);
				}

				if (owner.emptyView != null) {
					if (cursor.getCount() == 0) {
						// With no services, the free version shows the premium-only message and
						// other versions show the no-services text.
						if (EpgController.getOrCreateInstance(owner.activity).isFreeVersion()) {
							owner.emptyView.setText(owner.activity.getString(R.string.only_premium_title));
						} else
							owner.emptyView.setText(owner.activity.getString(R.string.bq_noservices));

						owner.emptyView.setVisibility(View.VISIBLE);
						((ListView) owner.listView).setVisibility(View.GONE);
					} else {
						owner.emptyView.setVisibility(View.GONE);
						((ListView) owner.listView).setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
