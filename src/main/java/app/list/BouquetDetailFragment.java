/*
 * Shows the services of one bouquet in a list and lets the user add services or markers to it.
 * refreshView builds a BouquetDetailAdapter for the current bouquet and queues a
 * BouquetUpdateTask. Controller property events then refresh that adapter or store a scroll
 * position for its list. When the adapter holds a selected event, that event takes precedence over
 * the inherited current event, so getCurrentEvent, getTitle and getEvents depend on adapter state.
 * showAddServiceEditor replaces this fragment with a ProvidersFragment after pushing this fragment
 * onto the shared back stack.
 */
package app.list;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ContentFragment;
import app.core.EpgController;
import app.detail.EventDetailFragment;
import app.dialogs.AddMarkerDialog;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.tasks.BouquetUpdateTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.util.List;

public final class BouquetDetailFragment extends EventDetailFragment {
	public View fragmentView;
	public BouquetDetailAdapter adapter;
	public ServiceBouquet bouquet;

	@Override
	public void refreshView() {
		// The check goes through getCurrentEvent, which prefers the existing adapter's selected
		// event, so once a non-bouquet entry is selected there, no rebuild happens.
		if (getCurrentEvent() instanceof ServiceBouquet) {
	        bouquet = (ServiceBouquet) getCurrentEvent();

			ListView listView = (ListView) fragmentView.findViewById(R.id.ListViewBouquetDetail);
			// A new adapter is built on every refresh and replaces the earlier one; it also
			// receives the text view for the empty state.
			adapter = new BouquetDetailAdapter(getActivity(), new String[]{}, new int[]{}, getActivity(), this,
					listView, (ServiceBouquet) getCurrentEvent(), (TextView) fragmentView.findViewById(R.id.textViewBouquetEmpty), pageHolder);
			listView.setAdapter(adapter);

			// The task is queued only after the list is bound; its name joins the fixed prefix and
			// title4 with no separator.
			TaskManager.getInstance(ContentFragment.mainActivity).addTask(new BouquetUpdateTask("BQ Update" + bouquet.title4, bouquet));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		// Initialize view
		EpgController.getOrCreateInstance(ContentFragment.mainActivity).addPropertyListener(this);
		// The view is kept in fragmentView because refreshView looks up the list and the empty
		// text in it, so refreshView must not run before onCreateView.
		fragmentView = inflater.inflate(R.layout.fragment_bouquet_detail, parent, false);

		FloatingActionButton fab = fragmentView.findViewById(R.id.fab_detail);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the add-service editor, which replaces this fragment in the container.
				showAddServiceEditor();
			}
		});
		
		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The base class handles every event first; the branches below only add bouquet-specific
		// handling on top of it.
		super.propertyChange(event);
		
		if ("BOUQUET_SERVICE_LIST_CHANGED".equals(event.getPropertyName())){
			if (adapter != null)
				adapter.refresh(0);
		}
		else if (adapter != null && "BOUQUET_SERVICE_LIST_SCROLL_DOWN".equals(event.getPropertyName())){
			int listId = ((ListView) (adapter.listView)).getId();
			int listPosition = ((ListView) (adapter.listView)).getCount();
			
			// The stored position is the event's new value plus the current item count, keyed by
			// the list's view id and the adapter filter; for example, 40 rows and a new value of 5
			// store position 45.
			ContentFragment.putPosition(listId, (int)event.getNewValue() + listPosition, adapter.currentFilter);
		}
		else if (adapter != null && "BOUQUET_DATA_AVAILABLE".equals(event.getPropertyName())){
			// The scroll position is saved before the refresh replaces the list contents.
			ContentFragment.savePosition((ListView) adapter.listView, adapter.currentFilter);
			adapter.refresh(0);
		}
	}
	
	public void showMarkerDialog() {
		FragmentManager fm = getFragmentManager();
		AddMarkerDialog markerDialog = new AddMarkerDialog();
		try {
			markerDialog.bouquet = bouquet;

			// Position
			int firstPos = ((ListView) adapter.listView).getFirstVisiblePosition();
			// A negative first position skips the prefill, and the dialog opens without a name.
			if (firstPos >= 0) {
				try {
					Cursor cr = (Cursor) adapter.getItem(firstPos);

					// The first visible row's serviceref becomes the dialog's bouquetName; any
					// failure reading the cursor is swallowed and the dialog still opens.
					if (!cr.isAfterLast()) {
						markerDialog.bouquetName = cr.getString(cr.getColumnIndex("serviceref"));
					}
				} catch (Exception e) {
				}
			}

			// Shown under a fixed tag; a failure here is only logged.
			markerDialog.show(fm, "fragment_add_marker_dialog");
		} catch (Exception e) {
			EpgController.log("Exception in FragmenBouquetDetail", false, false, false);
		}
	}
	
	@Override
	public EpgEvent getCurrentEvent() {
		// Event wurde im Adapter gesetzt
		if (adapter != null && adapter.selectedEvent != null)
			return adapter.selectedEvent;

		// With no adapter selection, this falls back to the base class's current event.
		return super.getCurrentEvent();
	}
	
	public String getTitle() {
		// Throws if getCurrentEvent returns null.
		return getCurrentEvent().getTitle();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_bouquet_detail;
	}
	
	public List<EpgEvent> getEvents(){
		// A non-empty adapter multi-selection wins; a null or empty one falls back to the base
		// class's events.
		if (adapter != null && adapter.getSelectedEvents() != null && adapter.getSelectedEvents().size() > 0)
			return adapter.getSelectedEvents();
		
		return super.getEvents();
	}
	
	public void showAddServiceEditor(){
		try {
			FragmentManager fm = ContentFragment.mainActivity.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();					
			ProvidersFragment f = (ProvidersFragment)ContentFragment.mainActivity.getFragmentManager().findFragmentByTag("FRAGMENT_BOUQUET_ADDSERVICE");

			// A fresh editor is always used; it gets this bouquet and takes its services mode from
			// the bouquet's radio flag.
			f = new ProvidersFragment();
			f.setBouquet(bouquet);
			f.servicesMode = bouquet.radio;
			
			// Reset current adapter
			onActionDone();
			
			// Keep ref to current fragment
			ContentFragment.pushBackStack(MainActivity.currentFragment, this);
			
			// Set current fragment
			MainActivity.currentFragment = f;
			EpgController.log("Fragment replace with: " + f.toString(), false, false, false);

			// The framework back stack gets its own entry, in addition to the app's pushBackStack
			// entry above.
			ft.replace(R.id.fragmentContainer, f, "FRAGMENT_BOUQUET_ADDSERVICE");
			ft.addToBackStack(null);
			ft.commit();	

			// The action bar changes apply only to an AppCompatActivity: the up and home
			// affordances are hidden and the title is set to the editor's.
			if (ContentFragment.mainActivity instanceof AppCompatActivity){
				ContentFragment.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				ContentFragment.mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
				ContentFragment.mainActivity.invalidateOptionsMenu();
				ContentFragment.mainActivity.getSupportActionBar().setTitle(f.getTitle());

				// Hide the detail view
				if (ContentFragment.mainActivity.findViewById(R.id.fragmentDetail) != null){
					FrameLayout detailFrameLayout = (FrameLayout) ContentFragment.mainActivity.findViewById(R.id.fragmentDetail);
					
					// Reset layout and frame container
					if (detailFrameLayout != null) {
						// In a two-pane layout the detail frame is shrunk to zero size, the
						// separator is hidden and detailPaneActive is cleared.
						detailFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
						if (ContentFragment.mainActivity.findViewById(R.id.separatorview) != null)
							ContentFragment.mainActivity.findViewById(R.id.separatorview).setVisibility(View.GONE);
						
						MainActivity.detailPaneActive = false;
					}
				}
			}

		} catch (Exception e) {
			// Any failure is only logged, so the steps before the failing one stay applied.
			EpgController.log("ERROR: FragmentBouquetDetail.showEditor", false, false, false);
		}
	}
	
	@Override
	public void onActionDone() {
		// The adapter's state is cleared before the base class completes the action.
		if (adapter != null)
			adapter.onReset();
		
		super.onActionDone();
	}
}
