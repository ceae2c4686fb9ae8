/*
 * Lists one provider's services from the local provider_services table, optionally with check
 * boxes for choosing several of them. Loading runs in ServicesLoadTask on the controller's thread
 * pool. Without a filter, the task first fetches the provider's services and rewrites that
 * provider's stored rows for the current profile. It then queries a cursor through getCursorData
 * and swaps it in on the UI thread. Checked references live in the static checkedRefs map, which
 * RowToggleListener and ServiceCheckListener also update, so the checks outlive a single adapter.
 * In non-checkable mode, a row tap sends SERVICE_CLICKED with the entry.
 */
package app.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.ContentFragment;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseEventAdapter;
import app.decor.Listener;
import app.model2.RowHolder;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ProviderServiceAdapter extends BaseEventAdapter {
	public final ServiceEntry provider;
	public final Context context5;
	public String filterText;
	public final boolean radio;
	public final boolean checkable;

	/**
	 * Keys are service references; a present key means checked and its value is always true. The
	 * map is shared by all instances, and entries leave it only when a service is unchecked.
	 */
	public static final HashMap<String, Boolean> checkedRefs = new HashMap<>();

	public ProviderServiceAdapter(MainActivity activity2, int ci_layout, MainActivity activity, ContentFragment fragment, ListView listView,
								  ServiceEntry provider, boolean radio, boolean checkable, Listener listener) {
		super(activity2, ci_layout, new String[]{}, new int[]{}, activity, fragment, listView, listener, 0);
		
		// The filter starts empty, so the constructor's load also refreshes the stored services.
		filterText = "";
		this.provider = provider;
		
		this.context5 = activity2;
		this.radio = radio;
		this.checkable = checkable;
		
		new ServicesLoadTask(this, activity2, provider, radio, filterText).executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
	}

	public static final class ServicesLoadTask extends AsyncTask<Void, Void, Void> {
		public Cursor cursor;
		public final Context context;
		public final String filter;
		public final boolean radio;
		public final ProviderServiceAdapter owner;
		public final ServiceEntry provider;
		
		public ServicesLoadTask(ProviderServiceAdapter owner, Context context, ServiceEntry provider, boolean radio, String filter) {
			this.context = context;
			this.owner = owner;
			this.provider = provider;
			this.radio = radio;
			this.filter = filter;
		}
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public Void doInBackground(Void... params) {

			// A non-empty filter or a null provider skips the fetch and only re-queries the stored
			// rows.
			if (provider != null && filter.length() == 0){
				EpgDatabaseHelper epgDatabase = EpgController.getOrCreateInstance(context).database;
				
				// Hole jedenfalls neue Daten und ersetze sie, bei Filterrequest nicht
				List<ServiceEntry> services = DreamEpgConnection.getInstance().getServices(provider.getReference());
				// provider.id must be numeric, otherwise parseInt throws.
				int providerId = Integer.parseInt(provider.id);
				// A profile id of 0 stores and matches rows with pid NULL; any other id is stored
				// in pid.
				int profileId = PreferencesManager.init(context).getOtherProfileId();
				int radioValue = radio ? 1 : 0;

				// A null or empty fetch leaves the stored rows untouched.
				if (services != null && services.size() > 0) {
					epgDatabase.database.beginTransactionNonExclusive();
					// For example, profile 3 and provider 12 give "pid = 3 AND prov_id = 12", and
					// profile 0 gives "pid IS NULL AND prov_id = 12".
					String where = (profileId != 0 ? "pid = " + profileId : "pid IS NULL") + " AND prov_id = " + providerId;
					epgDatabase.database.delete("provider_services", where, null);

					List<ContentValues> valuesList = new ArrayList<>();
					for (ServiceEntry service : services) {
						ContentValues values = new ContentValues();
						values.put("title", service.getName());
						values.put("ref", service.getReference());
						// Every row gets the adapter's radio flag, not a value taken from each
						// service.
						values.put("radio", radioValue);
						if (profileId != 0) {
							values.put("pid", profileId);
						}
						values.put("prov_id", providerId);
						valuesList.add(values);
					}

					for (ContentValues values : valuesList) {
						epgDatabase.database.insert("provider_services", null, values);
					}
					epgDatabase.database.setTransactionSuccessful();
					epgDatabase.database.endTransaction();
				}
			}

			// The cursor is built on the background thread and handed over to the UI thread in
			// onPostExecute.
			cursor = owner.getCursorData();		
		
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (cursor != null) {
				try {
					// Errors from changeCursor are swallowed; notifyDataSetChanged still runs.
					owner.changeCursor(cursor);
				} catch (Exception e) {
				}
			}
			owner.notifyDataSetChanged();

			// Reload if the filter changed meanwhile
			if (!owner.filterText.equals(filter)) {
				// If filterText changed while this task ran, a new task with the newest filter is
				// started, so quick typing ends with the results for the last filter.
				new ServicesLoadTask(owner, owner.context5, owner.provider, owner.radio, owner.filterText).executeOnExecutor(EpgController.getOrCreateInstance(owner.context).getThreadPool());
			}
			
			// Sent after every load, whether or not a new cursor arrived.
			EpgController.getOrCreateInstance(owner.context5).runTask(null, "PROVIDER_SERVICES_AVAILABLE");
		}
	}	
	
	@Override
	public void onReset() {
	}
	
	@Override
	public Cursor getCursorData() {
		// The query uses the current filter, radio flag, profile id and provider at the moment it
		// runs.
		return EpgController.getOrCreateInstance(context5).database.getProviderServicesCursor(true, radio, PreferencesManager.init(context5).getOtherProfileId(), filterText, provider);
	}

	@Override
	public ServiceEntry createEvent(Cursor c, RowHolder holder) {
		ServiceEntry entry = new ServiceEntry(); 
		
		// Without a holder, columns are looked up by name; with one, the indexes cached in
		// createViewHolder are reused.
		if (holder == null){
			entry.setName(c.getString(c.getColumnIndex("title")));
			entry.setReference(c.getString(c.getColumnIndex("ref")));
		}
		else {		
			CheckListItemHolder checkListItemHolder = (CheckListItemHolder)holder;
			entry.setName(c.getString(checkListItemHolder.firstPosition));
			entry.setReference(c.getString(checkListItemHolder.secondPosition));			
		}

		return entry;
	}

	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		CheckListItemHolder holder = (CheckListItemHolder) getViewHolder(cursor, view);
		final ServiceEntry entry = (ServiceEntry)createEvent(cursor, holder);
		updateSelectionBackground(view, entry);
		
		// In checkable mode, both the box and the whole row update checkedRefs.
		if (checkable) {
			holder.checkBox.setVisibility(checkable?View.VISIBLE:View.GONE);
			// The checked state comes from checkedRefs rather than from the view, so recycled rows
			// show the correct state.
			holder.checkBox.setChecked(checkedRefs.containsKey(entry.getReference()));
			holder.checkBox.setOnClickListener(new ServiceCheckListener(entry));
			
			view.setOnClickListener(new RowToggleListener(holder, entry));
		}
		else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EpgController.getOrCreateInstance(activity).runTask(entry, "SERVICE_CLICKED");
				}
			});
		}
		
		// The title is read from the cursor again, and null is shown as empty text.
		String title = cursor.getString(holder.firstPosition);
		if (title == null)
			title = "";
		
		holder.titleText.setText(title);
	}
	
	@Override
	public RowHolder createViewHolder(Cursor cursor, View view){
		// Neuer Holder
		CheckListItemHolder checkListItemHolder = new CheckListItemHolder();		
		
		// A null view fills only the column indexes.
		if (view != null){
			checkListItemHolder.titleText = (TextView) view.findViewById(R.id.text1);
			checkListItemHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxCheck);
		}
		
		// The cursor must have title and ref columns, otherwise this throws.
		checkListItemHolder.firstPosition = cursor.getColumnIndexOrThrow("title");
		checkListItemHolder.secondPosition = cursor.getColumnIndexOrThrow("ref");

		return checkListItemHolder;
	}

	public void setFilter(String filter) {
		filterText = filter;
		// Each filter change starts a load at once; a load already running re-queries when it
		// finishes if the filter differs from the one it started with.
		new ServicesLoadTask(this, context5, provider, radio, filterText).executeOnExecutor(EpgController.getOrCreateInstance(context).getThreadPool());
	}
	
	public int getCount(){	
		return super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = super.getView(position, convertView, parent);
		return result;
	}
}
