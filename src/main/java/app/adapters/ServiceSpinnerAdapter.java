/*
 * Spinner adapter of service names whose position 0 is a fixed label. selectedIds is a parallel
 * list that holds the service reference for each position and "" for the label.
 * LoadServiceNamesTask gathers names and references on a pool thread and appends both on the UI
 * thread in the same order, so position n in the adapter matches selectedIds entry n. The adapter
 * listens to EpgController, and when a bouquet is selected or favourites are refreshed it resets
 * to the label and reloads from the provider's bouquet.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

public final class ServiceSpinnerAdapter extends ArrayAdapter<String> implements PropertyChangeListener {

	/**
	 * Collects services into two lists that always grow together, one name and one reference per
	 * entry.
	 */
	public final static class LoadServiceNamesTask extends AsyncTask<Void, Void, Void> {

		public final ServiceSpinnerAdapter adapter;
		public final ContentFragment provider;
		public final Context context;
		public final boolean loadAll;
		public final ArrayList<String> names = new ArrayList<>();
		public final ArrayList<String> ids = new ArrayList<>();

		public LoadServiceNamesTask(ServiceSpinnerAdapter adapter, Context context, ContentFragment provider, boolean loadAll) {
			this.adapter = adapter;
			this.provider = provider;
			this.loadAll = loadAll;
			this.context = context;
		}

		@Override
		public Void doInBackground(Void... params) {
			// loadAll walks every bouquet from EpgController. Otherwise only the provider's
			// bouquet is read, and with no provider or no bouquet both lists stay empty.
			if (loadAll) {
				for (final ServiceBouquet bouquet : EpgController.getOrCreateInstance(context).getBouquets()) {
					bouquet.getServices();
					for (final ServiceEntry entry : bouquet.services) {
						names.add(entry.serviceName2);
						ids.add(entry.getReference());
					}
				}
			} else if (provider != null && provider.getBouquet() != null) {
				final ServiceBouquet bouquet = provider.getBouquet();
				bouquet.getServices();

				for (final ServiceEntry entry : bouquet.services) {
					names.add(entry.serviceName2);
					ids.add(entry.getReference());
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// References and names are appended in matching order after the existing label
			// entries, so the parallel indexing holds.
			adapter.selectedIds.addAll(ids);
			adapter.addAll(names);

			// Tells listeners that the spinner data can now be read.
			EpgController.getOrCreateInstance(adapter.getContext()).runTask(null, "SPINNER_SERVICE_DATA_AVAILABLE");
		}

		@Override
		public void onPreExecute() {
		}
	}

	public final Activity activity;
	public final String firstItemLabel;
	public final Spinner spinner;
	public final ContentFragment serviceProvider;
	/**
	 * Service reference per spinner position; index 0 is "" for the first label.
	 */
	public final ArrayList selectedIds = new ArrayList();

	public ServiceSpinnerAdapter(Spinner spinner, MainActivity context, MainActivity activity, ContentFragment serviceProvider) {
		this(spinner, context, activity, R.layout.custom_spinner, serviceProvider, false, false);
	}

	/**
	 * The Activity parameter named context is kept in activity and used for strings and
	 * runOnUiThread. The Context parameter named activity backs the adapter and EpgController.
	 * stream picks the label shown at position 0.
	 */
	public ServiceSpinnerAdapter(Spinner spinner, Activity context, Context activity, int layout, ContentFragment serviceProvider, boolean loadAll, boolean stream) {
		super(activity, layout);
		// Registers this adapter for EpgController property events handled in propertyChange.
		EpgController.getOrCreateInstance(activity).addPropertyListener(this);
		this.activity = context;
		this.serviceProvider = serviceProvider;
		this.spinner = spinner;
		
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (stream) {
			this.firstItemLabel = context.getString(R.string.widget_stream_current_service);
			this.add(this.firstItemLabel);
		} else {
			this.firstItemLabel = context.getString(R.string.service2);
			this.add(this.firstItemLabel);
		}

		selectedIds.add("");

		final LoadServiceNamesTask loadTask = new LoadServiceNamesTask(this, activity, serviceProvider, loadAll);
		loadTask.executeOnExecutor(EpgController.getOrCreateInstance(activity).getThreadPool());
	}

	/**
	 * Example: with 5 entries, position 7 is logged and yields "". Negative positions still go to
	 * the superclass.
	 */
	@Override
	public String getItem(int position) {
		if (position < getCount()) {
			return super.getItem(position);
		} else {
			EpgController.log("ERROR: ServiceSpinnerAdapter position: " + position + " size: " + getCount(), false, false, false);
			return "";
		}
	}

	@Override
	public View getDropDownView(int selectedItem, View view, @NonNull ViewGroup parent) {

		View v = super.getDropDownView(selectedItem, view, parent);

		// Rows are styled against the first label with the flag set to true, unlike the offline
		// spinner.
		if (this.firstItemLabel != null && spinner != null)
			EpgController.getOrCreateInstance(getContext()).styleComboItem(v, firstItemLabel, selectedItem, spinner.getSelectedItemPosition(), true);

		return v;
	}
	
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		final String property = evt.getPropertyName();

		// The reset always uses the R.string.service2 label, even for an adapter built with the
		// stream label. The reload always reads only the provider's bouquet, whatever loadAll was
		// at construction.
		if ("EPG_NOW_BOUQUET_SELECTED".equals(property) || "EPG_SINGLE_BOUQUET_SELECTED".equals(property)
				|| "FAVORITES_REFRESHED".equals(property)) {

			ServiceSpinnerAdapter.this.clear();
			final String allServices = ServiceSpinnerAdapter.this.getContext().getString(R.string.service2);
			ServiceSpinnerAdapter.this.add(allServices);
			ServiceSpinnerAdapter.this.selectedIds.clear();
			ServiceSpinnerAdapter.this.selectedIds.add("");

			// The new task is created and started on the UI thread; the adapter and selectedIds
			// were already reset on the calling thread.
			this.activity.runOnUiThread(new Runnable() {
				public void run() {
					// Populate list in background
					final LoadServiceNamesTask loadTask = new LoadServiceNamesTask(ServiceSpinnerAdapter.this, ServiceSpinnerAdapter.this.getContext(), ServiceSpinnerAdapter.this.serviceProvider, false);
					loadTask.executeOnExecutor(EpgController.getOrCreateInstance(ServiceSpinnerAdapter.this.getContext()).getThreadPool());
				}
			});

		}
	}
}
