/*
 * Lists the saved search requests from the database. The constructor always starts
 * LoadSearchRequestsTask, and refresh saves the scroll position before starting another. The
 * task's onPostExecute swaps in the cursor, restores the position and shows or hides the
 * no-requests hint. For each row, createViewHolder finds the labels and column indices,
 * createEvent builds a SearchQuery, and bindView fills the title, match text and notification
 * state. bindView also attaches listeners: a tap opens the detail view unless rows are selected,
 * and a long press toggles selection.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.ContentFragment;
import app.core.EpgController;
import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter;
import app.model2.EpgEvent;
import app.model2.RowHolder;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Cursor adapter for search request list.
 */
public final class SearchRequestListAdapter extends BaseEventAdapter {

	/**
	 * Unlike the results task, it reports no count. An exception from the query is swallowed and
	 * leaves the cursor null.
	 */
	public static final class LoadSearchRequestsTask extends AsyncTask<Object, Void, Void> {
		public final SearchRequestListAdapter adapter;

		public Cursor cursor;

		public LoadSearchRequestsTask(SearchRequestListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Object... params) {
			try {
				// If the query throws, the cursor stays null. onPostExecute passes it on as is and
				// treats the list as empty.
				this.cursor = adapter.getCursorData();
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onPostExecute(Void params) {
			SearchRequestListAdapter searchRequestListAdapter = this.adapter;
			Cursor cursor = this.cursor;
			searchRequestListAdapter.loadTask = null;
			// The cursor is swapped even when it is null, which clears all rows.
			searchRequestListAdapter.changeCursor(cursor);

			// Restore previous list position on the view
			if (searchRequestListAdapter.actionListener != null) {
				// The saved position is read through the static ContentFragment.getPosition, keyed
				// by list view id and the fixed filter key.
				int pos = ContentFragment.getPosition(searchRequestListAdapter.listView.getId(), searchRequestListAdapter.currentFilter);

				if (pos >= 0) {
					((ListView) searchRequestListAdapter.listView).setSelectionFromTop(pos, 0);
					searchRequestListAdapter.actionListener.updateRefreshForView((ListView) searchRequestListAdapter.listView);
				}
			}

			// Show the hint text on an empty list, hide it otherwise
			if (searchRequestListAdapter.getTextView() != null) {
				// Either a null cursor or zero rows shows the no-requests hint.
				if (cursor == null || cursor.getCount() == 0) {
					searchRequestListAdapter.getTextView().setText(this.adapter.activity.getString(R.string.sr_no_searchrequests));
					searchRequestListAdapter.getTextView().setVisibility(View.VISIBLE);
				} else {
					searchRequestListAdapter.getTextView().setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Unlike the results adapter, it always starts a load, because no query is needed.
	 */
	public SearchRequestListAdapter(Activity context2, String[] from, int[] to, Activity context3, PlayerOverlayFragment actionListener, View layout, BaseAdapterCallback actionListener2, int page) {
		super(context2, R.layout.listitem_searchrequest, from, to, context3, actionListener, layout, actionListener2, page);
		new ArrayList<>();
		new ArrayList<>();
		// Fixed key shared by every instance, so the saved position depends only on the list view
		// id and this constant.
		this.currentFilter = "SearchRequestList";

		layout.getId();

		this.loadTask = new LoadSearchRequestsTask(this);
		this.loadTask.executeOnExecutor(EpgController.getOrCreateInstance(this.context).getThreadPool());
	}

	@Override
	public Cursor getCursorData() {
		// Called on the task's worker thread.
		return EpgController.getOrCreateInstance(this.context).database.getSearchRequests();
	}

	/**
	 * The item is cast to SearchQuery. createEvent in this adapter always builds one.
	 */
	public void setItemListeners(View view, EpgEvent item) {
		final SearchQuery query = (SearchQuery) item;

		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With no rows selected, a tap opens the request's detail view. Once any row is
				// selected, taps toggle selection instead, so the selection can be extended.
				if (getSelectedEvents().size() == 0) {
					SearchRequestListAdapter.this.actionListener.showDetailEpgView(SearchRequestListAdapter.this.activity, query, (ListView) SearchRequestListAdapter.this.listView, SearchRequestListAdapter.this.currentFilter, true, false);
				} else {
					toggleSelection(v, query);
				}

			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so no click follows it.
				toggleSelection(v, query);
				return true;
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View,
	 * android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		SearchRequestViewHolder holder = (SearchRequestViewHolder) this.getViewHolder(cursor, view);

		SearchQuery eventItem = (SearchQuery) this.createEvent(cursor, holder);

		setItemListeners(view, eventItem);
		updateSelectionBackground(view, eventItem);

		String query = cursor.getString(holder.titleColumn);
		// A null title is shown as an empty label.
		if (query == null)
			query = "";
		holder.nameLabel.setText(query);

		holder.timeLabel.setText(this.activity.getResources().getString(R.string.autotimer_search) + eventItem.name3);

		// enabledFlag comes from the enabled column being exactly 1 and picks the notification-on
		// or notification-off text.
		if (eventItem.enabledFlag)
			holder.afterLabel.setText(context.getString(R.string.sr_notification_enabled));
		else
			holder.afterLabel.setText(context.getString(R.string.sr_notification_disabled));

	}

	@Override
	public void refresh(int id) {
		// Save position of list to bundle state
		if (this.actionListener != null) {
			// Saved through the static ContentFragment.savePosition, and only when a listener
			// exists, matching the check in onPostExecute.
			ContentFragment.savePosition((ListView) this.listView, this.currentFilter);
		}

		// Execute an async task to load the list of search requests
		this.loadTask = new LoadSearchRequestsTask(this);
		this.loadTask.executeOnExecutor(EpgController.getOrCreateInstance(this.context).getThreadPool());

	}

	@Override
	public EpgEvent createEvent(Cursor cursor, RowHolder rowHolder) {
		SearchQuery eventItem = new SearchQuery();

		SearchRequestViewHolder holder = (SearchRequestViewHolder) rowHolder;

		eventItem.title3 = cursor.getString(holder.titleColumn);
		eventItem.name3 = cursor.getString(holder.matchColumn);
		eventItem.enabledFlag = cursor.getInt(holder.enabledColumn) == 1;
		eventItem.endTime = cursor.getString(holder.dtFromColumn);
		eventItem.channelRef = cursor.getString(holder.dtToColumn);

		eventItem.startTimestamp = cursor.getString(holder.endTimeColumn);
		eventItem.endTimestamp = cursor.getString(holder.lastBeginColumn);
		// The request is flagged only when the fulltext column equals 1.
		eventItem.flagSet = 1 == cursor.getInt(holder.fullTextColumn);

		eventItem.parseServiceRefs(cursor.getString(holder.serviceRefsColumn));
		String bouquets = cursor.getString(holder.bouquetsColumn);
		// A non-empty bouquets string is split on commas, so "a,b" adds two entries. A null or
		// empty string leaves channelList cleared.
		if (bouquets != null && bouquets.length() != 0) {
			String[] channels = bouquets.split(",");
			Collections.addAll(eventItem.channelList, channels);
		} else
			eventItem.channelList.clear();

		eventItem.setIncludeRules(cursor.getString(holder.excludeColumn));
		eventItem.setExcludeRules(cursor.getString(holder.includeColumn));

		eventItem.count2 = cursor.getInt(holder.typeColumn);

		return eventItem;
	}

	@Override
	public RowHolder createViewHolder(Cursor cursor, View view) {
		// Only the three text labels are kept in the holder. getColumnIndexOrThrow throws if any
		// of the thirteen named columns is missing from the cursor.
		SearchRequestViewHolder holder = new SearchRequestViewHolder();

		// Retrieve the widgets for poplulating with view data
		if (view != null) {
			holder.nameLabel = (TextView) view.findViewById(R.id.eventNameLabel);
			holder.timeLabel = (TextView) view.findViewById(R.id.eventTimeLabel);
			holder.afterLabel = (TextView) view.findViewById(R.id.eventAfterlabel);

			ImageButton logoImage = (ImageButton) view.findViewById(R.id.imageButtonLogo);
			ImageButton statusImage = (ImageButton) view.findViewById(R.id.imageButtonStatus);

			Button logoButton = (Button) view.findViewById(R.id.buttonLogo);
		}

		// Define column index
		holder.titleColumn = cursor.getColumnIndexOrThrow("title");
		holder.matchColumn = cursor.getColumnIndexOrThrow("match");
		holder.enabledColumn = cursor.getColumnIndexOrThrow("enabled");
		holder.dtFromColumn = cursor.getColumnIndexOrThrow("dt_from");
		holder.dtToColumn = cursor.getColumnIndexOrThrow("dt_to");
		holder.lastBeginColumn = cursor.getColumnIndexOrThrow("lastbegin");
		holder.endTimeColumn = cursor.getColumnIndexOrThrow("endtime");
		holder.serviceRefsColumn = cursor.getColumnIndexOrThrow("servicerefs");
		holder.bouquetsColumn = cursor.getColumnIndexOrThrow("bouquets");
		holder.fullTextColumn = cursor.getColumnIndexOrThrow("fulltext");
		holder.excludeColumn = cursor.getColumnIndexOrThrow("exclude");
		holder.includeColumn = cursor.getColumnIndexOrThrow("include");
		holder.typeColumn = cursor.getColumnIndexOrThrow("type");

		return holder;
	}

	/*
	 * (non-Javadoc)
	 * @see app.decor.BaseEventAdapter#isMultiSelectMode()
	 */
	@Override
	public boolean isMultiSelectMode() {
		// Always true, so rows can be selected for multi-row actions.
		return true;
	}

	/* (non-Javadoc)
	 * @see app.decor.BaseEventAdapter#getContextMenuResId()
	 */
	@Override
	public int getContextMenuResId() {
		// Supplies the search-request action bar menu resource to the base class.
		return R.menu.menu_actionbar_searchrequest;
	}

	/*
	 * (non-Javadoc)
	 * @see app.decor.BaseEventAdapter#onSelectionChanged(int)
	 */
	@Override
	public void onSelectionChanged(int count) {
	}

}
