/*
 * Adapter for a selection dialog that lists the services of one bouquet. It starts empty, and
 * LoadSelectItemsTask fills it from EpgController once loading on the shared thread pool finishes.
 */
package app.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;

import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

public final class SelectItemAdapter extends ArrayAdapter<ServiceEntry> {

	/**
	 * Loads on a pool thread and applies the result on the UI thread, where changing the adapter
	 * is allowed.
	 */
	public final static class LoadSelectItemsTask extends AsyncTask<Void, Void, Void> {

		public final SelectItemAdapter adapter;
		public final ServiceBouquet bouquet;
		public ArrayList items;

		public final Context context;

		public LoadSelectItemsTask(SelectItemAdapter adapter, Context context, ServiceBouquet bouquet) {
			this.context = context;
			this.adapter = adapter;
			this.bouquet = bouquet;
		}

		@Override
		public Void doInBackground(Void... params) {
			items = EpgController.getOrCreateInstance(context).getServicesOfBouquet(bouquet);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Existing entries are cleared first, so a null result leaves the list empty rather
			// than stale.
			adapter.clear();
			if (items != null)   adapter.addAll(items);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onPreExecute() {
		}
	}

	public SelectItemAdapter(MainActivity activity, ServiceBouquet bouquet) {
		super(activity, R.layout.dialog_select_item);

		final LoadSelectItemsTask loadTask = new LoadSelectItemsTask(this, getContext(), bouquet);
		loadTask.executeOnExecutor(EpgController.getOrCreateInstance(getContext()).getThreadPool());
	}
}
