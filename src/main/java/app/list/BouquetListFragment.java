/*
 * Shows the list of bouquets, with a button that opens a dialog for creating a new one. Each
 * reload refreshes the BouquetListAdapter from current data and queues a BouquetRefreshTask. When
 * the controller reports BOUQUET_DATA_AVAILABLE, the adapter is refreshed again and
 * REFRESH_FINISHED is sent under EpgSingleFragment's class key. The fragment listens to controller
 * property events from onCreateView until onDestroyView.
 */
package app.list;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ContentFragment;
import app.core.EpgController;
import app.dialogs.AddBouquetDialog;
import app.epg.list.EpgSingleFragment;
import app.model2.EpgEvent;
import app.tasks.BouquetRefreshTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public final class BouquetListFragment extends ContentFragment implements PropertyChangeListener {
	public View rootView;
	public BouquetListAdapter adapter;
	public static final int INITIAL_POSITION = 0;

	@Override
	public String getTitle() {
		return mainActivity.getString(R.string.bq_editor_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		// Initialize view
		EpgController.getOrCreateInstance(ContentFragment.mainActivity).addPropertyListener(this);
		rootView = inflater.inflate(R.layout.fragment_bouquet, parent, false);

		FloatingActionButton fab = rootView.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FragmentManager fm = getFragmentManager();
				DialogFragment bouquetDialog = new AddBouquetDialog();

				try {
					// Errors while showing the dialog are ignored.
					bouquetDialog.show(fm, "fragment_create_bq_dialog");
				} catch (Exception e) {
				}
			}
		});

		ListView listView = (ListView) rootView.findViewById(R.id.listViewBouquets);
		
		// The adapter must exist before reload below, because reload calls adapter.refresh without
		// a null check.
		adapter = new BouquetListAdapter(mainActivity, new String[]{}, new int[]{}, getActivity(), this, listView, pageHolder);
		listView.setAdapter(adapter);

		setupScrollListeners(rootView, listView, null, null);
		
		// The first load happens here; onResume reloads again only while the page is active.
		reload();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		EpgController.getOrCreateInstance(ContentFragment.mainActivity).removePropertyChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void reload() {
		// The list is first shown from current data, and then the refresh task is queued.
		adapter.refresh(0);
		
		TaskManager.getInstance(ContentFragment.mainActivity).addTask(new BouquetRefreshTask("Bouquet update", 5, true, true));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (isPageActive()){
			reload();
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName())){
			// This refresh runs on whichever thread delivered the event, while the two branches
			// below post their work to the UI thread.
			adapter.refresh(0);

			EpgController.getOrCreateInstance(getActivity()).runTask(EpgSingleFragment.class.toString(), "REFRESH_FINISHED");
		}
		else if ("SNACK_MESSAGE".equals(event.getPropertyName())){
			mainActivity.runOnUiThread(new SnackMessageRunnable(event));
		}
		
		else if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(event.getPropertyName())){
			// A receiver switch reloads both the list and the refresh task on the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					reload();
				}
			});
		}
	}

	@Override
	public EpgEvent getCurrentEvent() {
		// Null when nothing is selected.
		return adapter.selectedEvent;
	}

	/**
	 * When nothing is multi-selected, the single selection is added to the adapter's own list and
	 * that list is returned, so the addition stays in the adapter.
	 */
	@Override
	public List<EpgEvent> getEvents(){
		// Zur Sicherheit: Event entweder hinzufuegen oder selektiertes Element verwenden 
		if (this.adapter.getSelectedEvents().size() == 0 && this.adapter.selectedEvent != null)
			this.adapter.getSelectedEvents().add(this.adapter.selectedEvent);
		
		return this.adapter.getSelectedEvents();
	}
	
	public void showDetailEpgView(Activity activity, EpgEvent listSelectedEvent, View view, final String title, boolean containsMultipleEvents, boolean detailOnly) {
		// Only delegates to the base class.
		super.showDetailEpgView(activity, listSelectedEvent, view, title, containsMultipleEvents, detailOnly);
	}

	@Override
	public View getContentView() {
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActionDone() {
		// Only the adapter is reset here; unlike the detail fragment, super.onActionDone is not
		// called.
		if (adapter != null)
			adapter.onReset();
	}
}
