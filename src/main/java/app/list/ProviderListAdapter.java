/*
 * Shows provider services filtered by free text, optionally including hidden ones, and loads them
 * with LoadProvidersTask. While the first load is pending, setFilter only records the text. Each
 * finished load restarts itself when the filter changed meanwhile, so the list ends up matching
 * the latest text. An empty result for an empty filter triggers a PROVIDER_WAIT signal and a
 * queued ProviderReloadTask. Any other result reports PROVIDER_INFO_AVAILABLE with its filter
 * text.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.ContentFragment;
import app.core.EpgController;
import app.decor.BaseEventAdapter;
import app.decor.Listener;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.ProviderReloadTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

/**
 * The adapter between providers and visual list item components.
 */
public final class ProviderListAdapter extends BaseEventAdapter {

	public final Context activityContext;
	/**
	 * True from construction until a load finishes whose filter matches the current one.
	 */
	public boolean initialLoadPending;
	public String filter = "";
	public final boolean includeHidden;

	/**
	 * Instantiates a new provider list adapter.
	 */
	public ProviderListAdapter(MainActivity activity,
							   MainActivity mainActivity,
							   ContentFragment actionListener, ListView listView,
							   boolean includeHidden,
							   Listener listener) {
		super(activity, R.layout.listitem_provider, new String[]{}, new int[]{}, mainActivity, actionListener, listView, listener, 0);
		activityContext = activity;
		this.includeHidden = includeHidden;
		// The first load is started with the initial empty filter.
		LoadProvidersTask task = new LoadProvidersTask(this, filter);
		initialLoadPending = true;
		task.executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// Get holder
		CheckListItemHolder vh = (CheckListItemHolder) getViewHolder(cursor, view);
		ServiceEntry entry = (ServiceEntry) createEvent(cursor, vh);

		updateSelectionBackground(view, entry);

		// Set title text
		String title = cursor.getString(vh.firstPosition);
		if (title == null)
			title = "";

		vh.titleText.setText(title);
	}

	@Override
	public Cursor getCursorData() {
		return EpgController.getOrCreateInstance(activityContext).database.getProviderServicesCursor(false, includeHidden, PreferencesManager.init(activityContext).getOtherProfileId(), filter, null);
	}

	@Override
	public void setFilter(String filter) {
		this.filter = filter;

		// While the first load is still pending, no task starts here; that load's onPostExecute
		// sees the changed filter and reloads.
		if (!initialLoadPending) {
			LoadProvidersTask task = new LoadProvidersTask(this, filter);
			task.executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
		}
	}

	@Override
	public EpgEvent createEvent(Cursor cursor, RowHolder vh) {
		ServiceEntry entry = new ServiceEntry();

		// Without a holder, the column indexes are looked up by name on each call.
		if (vh == null) {
			entry.setName(cursor.getString(cursor.getColumnIndex("title")));
			entry.setReference(cursor.getString(cursor.getColumnIndex("ref")));
			// The numeric _id is stored as a decimal string.
			entry.id = "" + cursor.getInt(cursor.getColumnIndex("_id"));

		} else {
			CheckListItemHolder vhi = (CheckListItemHolder) vh;
			entry.setName(cursor.getString(vhi.firstPosition));
			entry.setReference(cursor.getString(vhi.secondPosition));
			entry.id = "" + cursor.getInt(vhi.thirdPosition);
		}

		return entry;
	}

	@Override
	public RowHolder createViewHolder(Cursor cursor, View view) {
		CheckListItemHolder vh = new CheckListItemHolder();
		if (view != null) {
			vh.titleText = (TextView) view.findViewById(R.id.text1);
		}

		// Indexes are resolved even when view is null, so createEvent can use the holder.
		vh.firstPosition = cursor.getColumnIndexOrThrow("title");
		vh.secondPosition = cursor.getColumnIndexOrThrow("ref");
		vh.thirdPosition = cursor.getColumnIndexOrThrow("_id");

		return vh;
	}

	/**
	 * Loads the providers in the background.
	 *
	 */
	public static final class LoadProvidersTask extends AsyncTask<Void, Void, Void> {
		public final ProviderListAdapter owner;
		/**
		 * The filter this load ran with; onPostExecute compares it with the owner's current filter
		 * to detect a stale result.
		 */
		public final String filterText;

		public Cursor cursor;

		public LoadProvidersTask(ProviderListAdapter owner, String filterText) {
			this.owner = owner;
			this.filterText = filterText;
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
			// An exception from changeCursor is swallowed, and notifyDataSetChanged still runs.
			if (cursor != null)
				try {
					owner.changeCursor(cursor);
				} catch (Exception e) {
					// Ignore
				}

			owner.notifyDataSetChanged();

			// A stale result starts another load with the current filter and leaves
			// initialLoadPending unchanged.
			if (!owner.filter.equals(filterText)) {
				LoadProvidersTask task = new LoadProvidersTask(owner, owner.filter);
				task.executeOnExecutor(EpgController.getOrCreateInstance(owner.context).getThreadPool());
			} else
				owner.initialLoadPending = false;

			// Only an empty result for an empty filter counts as missing provider data.
			if (filterText.length() == 0 && cursor.getCount() == 0) {
				EpgController.log("Empty provider data. Need to get new", false, false, false);
				EpgController.getOrCreateInstance(owner.activityContext).runTask(null, "PROVIDER_WAIT");

				TaskManager.getInstance(owner.activity).addTask(new ProviderReloadTask("Prov", 4));
			} else
				EpgController.getOrCreateInstance(owner.activityContext).runTask(filterText, "PROVIDER_INFO_AVAILABLE");
		}
	}

	@Override
	public void onReset() {

	}
}
