/*
 * Edit form for a saved search request, whose state lives in static fields the caller sets before
 * the fragment is created: currentRequest is edited, templateRequest is kept beside it, and isNew
 * marks a new request. onCreateView fills the widgets from currentRequest, readFormIntoRequest
 * writes them back, and validateInput checks the title and match text against the stored requests.
 * For search type 3, the match text is edited as a list of comma-separated filters in the dialog
 * opened by updateMatchList, and the result comes back through onResult.
 */
package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.ContentFragment;
import app.autotimer.AutoTimerEditFragment;
import app.autotimer.FilterRule;
import app.autotimer.SearchCriteria;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class SearchRequestEditFragment extends AutoTimerEditFragment {

	public static SearchQuery templateRequest;
	public static boolean isReadOnly;
	public static SearchQuery currentRequest;
	public static boolean isNew;
	/** The root view. */
	public View rootView;
	/**
	 * Messages from the last validateInput call; it clears them at its start.
	 */
	public final ArrayList<String> errors = new ArrayList<>();

	public static void updateMatchList(SearchRequestEditFragment fragment) {
		ArrayList<FilterRule> filters = new ArrayList<>();
		
		String name = ((EditText)fragment.rootView.findViewById(R.id.editTextMatch)).getText().toString();
		// Splitting only on commas keeps spaces: "news, sport" gives "news" and " sport".
		String[] parts = name.split(",");
		for (String part:parts) {
			FilterRule filter = new FilterRule();
			filter.value = part;
			filters.add(filter);
		}

		// Dialog id 2 is the one onResult turns back into match text.
		fragment.showFilterDialog(2, fragment.getString(R.string.searchrequest_filter), filters);
	}

	@Override
	public final void applyFilter(String filterText) {
		// Do nothing
	}

	@Override
	public final SearchCriteria getAutoTimer() {
		return currentRequest;
	}

	@Override
	public final View getContentView() {
		return rootView;
	}

	@Override
	public final EpgEvent getCurrentEvent() {
		return null;
	}

	/**
	 * Reports the match as empty for new requests, whatever the field holds.
	 */
	@Override
	public final boolean isMatchEmpty() {
		return isNew;
	}

	/**
	 * Copies the title, the match text and both switches into currentRequest, trimming the texts,
	 * and returns that same shared object.
	 */
	public final SearchQuery readFormIntoRequest() {
		currentRequest.enabledFlag = ((Switch)rootView.findViewById(R.id.switchSearchRequestNotification)).isChecked();
		currentRequest.title3 = ((EditText)rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString().trim();
		currentRequest.name3 = ((EditText)rootView.findViewById(R.id.editTextMatch)).getText().toString().trim();
		currentRequest.flagSet = ((Switch)rootView.findViewById(R.id.switchSearchRequestFulltext)).isChecked();
		return currentRequest;
	}

	@Override
	public final void reload() {
		// Do nothing
	}

	@Override
	public final void onActionDone() {
		//Do nothing
	}
	
	@Override
	public final List<EpgEvent> getEvents() {
		return null;
	}
	
	@Override
	public final void onServiceSelected(ServiceEntry newEntry) {	
		// Do nothing
	}

	@Override
	public final void onResult(int id, ArrayList result) {
		super.onResult(id, result);
		// Each value has its commas removed, so the joined text splits back into the same entries:
		// values "a,b" and "c" give "ab,c".
		if (id == 2 ) {
			StringBuilder name = new StringBuilder();
			for (FilterRule entry : (ArrayList<FilterRule>) result) {
				if (name.toString().length() != 0)
					name.append(",");
				name.append(entry.getValue().replace(",", ""));				
			}
			currentRequest.name3 = name.toString();
			((EditText)rootView.findViewById(R.id.editTextMatch)).setText(name.toString());
		}
	}
	
	@Override
	public final String getTitle() {
		return ContentFragment.mainActivity.getString(R.string.sr_edit);
	}
	
	@Override
	public final void initMatchField() {
		super.initMatchField();
		final EditText field = ((EditText)rootView.findViewById(R.id.editTextMatch));
		field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Tapping the field opens the filter dialog only for search type 3.
            	if (currentRequest.count2 == 3) {
					// Open filter view
					updateMatchList(SearchRequestEditFragment.this);					
            	}
            }
        });
		
		// The key listener consumes keys unless the type is 3.
		field.setOnKeyListener(new SearchRequestKeyListener());

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_searchrequest_edit, container, false);	

		// initMatchField needs rootView, so it runs right after inflation.
		initMatchField();

		((EditText)rootView.findViewById(R.id.editTextTitleToolbar)).setText(currentRequest.title3);

		((Switch)rootView.findViewById(R.id.switchSearchRequestFulltext)).setChecked(currentRequest.flagSet);
		((Switch)rootView.findViewById(R.id.switchSearchRequestNotification)).setChecked(currentRequest.enabledFlag);

		TextView typeview = findTextView(R.id.textViewSearchType);

		String[] items = getSafeResources().getStringArray(R.array.sr_searchtype);
		// count2 indexes the search type array directly, so a value outside its range throws here.
		typeview.setText(items[currentRequest.count2]);
		final EditText match = (EditText)rootView.findViewById(R.id.editTextMatch);
		
		typeview.setOnClickListener(new SearchTypeClickListener(this, items, typeview));
		
		initServices();
		initBouquets();
		initTimeSpan();
		initDateSpan();
		initFilters();

		return rootView;
	}

	/**
	 * Fills errors and returns true only when there are none.
	 */
	public final boolean validateInput() {
		errors.clear();
		String title = ((EditText)rootView.findViewById(R.id.editTextTitleToolbar)).getText().toString();
		if (title == null || title.trim().length() == 0) {
			errors.add(getSafeResources().getString(R.string.title).replace(":", "") + " " + getSafeResources().getString(R.string.autotimer_consistency_empty));
		}

		String match = ((EditText)rootView.findViewById(R.id.editTextMatch)).getText().toString();
		if (match == null || match.trim().length() == 0) {
			errors.add(getSafeResources().getString(R.string.autotimer_search).replace(":", "") + " " + getSafeResources().getString(R.string.autotimer_consistency_empty));
		}
		
		int cnt = 0;
    	final EpgController controller = EpgController.getOrCreateInstance(ContentFragment.mainActivity);
		ArrayList<SearchQuery> queries = (ArrayList<SearchQuery>) controller.database.readAutoTimers();
		// Titles compare ignoring case, but the field text is not trimmed here.
		for (SearchQuery query:queries) {
			if (query.title3.equalsIgnoreCase(title))
				cnt ++;
		}
		
		// An existing request is already counted once in the list
		if (!isNew)
			cnt--;
		
		// Example: editing a request titled "News" that is stored once counts 1, then 0, so there
		// is no error; a new request with that title keeps 1 and fails.
		if (cnt > 0)
			errors.add(getSafeResources().getString(R.string.sr_alreadyexits));
		
		if (errors.size()==0)
			return true;
		return false;
	}

	public final ArrayList<String> getErrors() {
		return errors;
	}

}
