/*
 * Shows the events found by one saved search query in a list, and lets the user open that query in
 * the editor. refreshView builds an EventSearchListAdapter from the current query and the static
 * sortOrder. onPageSelected2 writes sortOrder and getPageType reads it, so every instance shares
 * one sort. showEditor fills the editor fragment's static fields before swapping fragments, and
 * collapses the detail pane when the activity has one.
 */
package app.search;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.ContentFragment;
import app.core.EpgController;
import app.decor.EventAdapterBase;
import app.detail.EventDetailFragment;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.List;

public final class SearchRequestDetailFragment extends EventDetailFragment {

	/**
	 * Inflated in onCreateView; refreshView and getContentView read it, so refreshView must not
	 * run before the view exists.
	 */
	public View rootView2;
    public EventSearchListAdapter adapter;
    /**
     * Static, so the chosen sort outlives and is shared by every instance of this fragment.
     */
    public static int sortOrder;

    
	/**
	 * Lets the adapter finish its pending action before the base class handles it.
	 */
	@Override
    public final void onActionDone() {
        if (this.adapter != null) {
            this.adapter.onActionDone();
        }
        super.onActionDone();
    }
	
	@Override
    public final void refreshView() {
        // Init list
        ListView listview = this.rootView2.findViewById(R.id.ListViewSearchRequestDetail);
        SearchQuery currentQuery = null;
        // The static currentEvent is preferred when it is itself a SearchQuery; otherwise the
        // getter's value is cast. With no SearchQuery current, currentQuery stays null and the
        // adapter gets null.
        if ((getCurrentEvent() != null) && (getCurrentEvent() instanceof SearchQuery)) {
            if (EventDetailFragment.currentEvent instanceof SearchQuery) {
                currentQuery = (SearchQuery) EventDetailFragment.currentEvent;
	        } else {
	            currentQuery = (SearchQuery) getCurrentEvent();
	        }
            setEvent(currentQuery);
        }
        
        this.adapter = new EventSearchListAdapter(getActivity(), new String[]{}, new int[]{}, getActivity(), this, listview, currentQuery, "SEARCH_DETAIL", null, 0, sortOrder, rootView2);
		listview.setAdapter(adapter);
				
		// Skipped when no event is set, so the title bar keeps its old text.
		if (getCurrentEvent() != null) {ContentFragment.mainActivity.getSupportActionBar().setTitle(getCurrentEvent().getTitle());}               
    }

	@Override
	public final int getLayoutId() {
		return R.layout.fragment_searchrequest_detail;
	}

	@Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Register as updatelistener
		EpgController.getOrCreateInstance(ContentFragment.mainActivity).addPropertyListener(this);
		this.rootView2 = inflater.inflate(R.layout.fragment_searchrequest_detail, container, false);
		return this.rootView2;
	}
	

	public final void showEditor(SearchQuery searchQuery, boolean isNew) {
		if (searchQuery == null)
			return;
		
		try {
			FragmentTransaction transaction = ContentFragment.mainActivity.getFragmentManager().beginTransaction();			
			SearchRequestEditFragment fSearchRequest = (SearchRequestEditFragment) ContentFragment.mainActivity.getFragmentManager().findFragmentByTag("FRAGMENT_SEARCHREQUEST_EDIT");
			fSearchRequest = new SearchRequestEditFragment();
			// The editor reads its query from these static fields, so they must be set before its
			// onCreateView runs.
			SearchRequestEditFragment.currentRequest = new SearchQuery(searchQuery);	
			SearchRequestEditFragment.templateRequest = new SearchQuery(searchQuery);
			SearchRequestEditFragment.isNew = false;
		    onActionDone();
			// Records this fragment for back navigation before the edit fragment becomes current.
			ContentFragment.pushBackStack(MainActivity.currentFragment, this);
			MainActivity.currentFragment = fSearchRequest;
			EpgController.log("Fragment replace with: " + fSearchRequest.toString(), false, false, false);
			transaction.replace(R.id.fragmentContainer, fSearchRequest, "FRAGMENT_SEARCHREQUEST_EDIT");
			transaction.addToBackStack(null);
			transaction.commit();
			
			if (ContentFragment.mainActivity instanceof AppCompatActivity) {
		        ContentFragment.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		        ContentFragment.mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
				ContentFragment.mainActivity.getSupportActionBar().setTitle(R.string.sr_edit);
				ContentFragment.mainActivity.invalidateOptionsMenu();				
				
		        ContentFragment.mainActivity.getSupportActionBar().setTitle(fSearchRequest.getTitle());
		        
				// On layouts with a detail pane, the pane is shrunk to zero size, the separator is
				// hidden and the pane flag is cleared.
				if (ContentFragment.mainActivity.findViewById(R.id.fragmentDetail) != null) {
					FrameLayout layout = ContentFragment.mainActivity.findViewById(R.id.fragmentDetail);				
			        if (layout != null) {
			        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
			        	layout.setLayoutParams(params);
			        	if (ContentFragment.mainActivity.findViewById(R.id.separatorview) != null)
			        		ContentFragment.mainActivity.findViewById(R.id.separatorview).setVisibility(View.GONE);
			        	
			        	MainActivity.detailPaneActive = false;
			        }
				}
		        
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so the caller is never told whether the editor
			// opened.
			EpgController.log("ERROR: FragmentSearch.showEditor", false, false, false);
		}
	}

	/** Shows the hits of this search request (from the notification of new hits). */
	public final void setSearchQuery(SearchQuery searchQuery) {
		setEvent(searchQuery);
	}

	@Override
	public final int getPageType() {
		// Returns the shared sort order index.
		return sortOrder;
	}

	@Override
	public final void onPageSelected2(int position) {
		SearchRequestDetailFragment.sortOrder = position;
	}
	
	@Override
    public final EventAdapterBase getListAdapter(EpgEvent event) {
		return adapter;
	}
	
	@Override
	public final List<EpgEvent> getEvents() {
		// Events selected in the list take precedence; with none selected, the base class decides.
		if (adapter != null && adapter.getSelectedEvents() != null && adapter.getSelectedEvents().size() > 0) {
			return adapter.getSelectedEvents();
		}

		return super.getEvents();
	}
    
	@Override
    public final String getTitle() {
		// Requires a current event; there is no null check here.
		return getCurrentEvent().getTitle();
	}
	
	@Override
    public final View getContentView() {
		return this.rootView2;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
	}


}
