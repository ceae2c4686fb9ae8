/*
 * Opens a dialog listing the search types, stores the chosen index in the edit fragment's static
 * currentRequest and updates the type label to match. Choosing type 3 also opens the filter
 * dialog.
 */
package app.search;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ContentFragment;
import app.core.EpgController;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

/** Listener for the search type selector in the search request edit view. */
public final class SearchTypeClickListener implements View.OnClickListener {

	public final SearchRequestEditFragment fragment;
	
	public final String[] items;

	public final TextView typeView;

	
	/** Constructor
	 * 
	 * @param fragment parent fragment
	 * @param items available select items
	 * @param typeView UI element that is associated with the type select */
	public SearchTypeClickListener(SearchRequestEditFragment fragment, String[] items, TextView typeView) {
		this.fragment = fragment;
		this.items = items;
		this.typeView = typeView;
	}

	
	@Override
	public final void onClick(View v) {
        final MainActivity activity = ContentFragment.mainActivity;
        
    	final EpgController controller = EpgController.getOrCreateInstance(ContentFragment.mainActivity);
		int theme = controller.getDialogTheme();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        builder.setTitle(R.string.autotimer_searchtype);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ContentFragment.mainActivity, R.layout.dialog_select_item);
		adapter.addAll(items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				typeView.setText(adapter.getItem(which));
				// The list position is stored as the type, so the item order must match the
				// indexes the editor checks, such as 3 for the filter list.
				SearchRequestEditFragment.currentRequest.count2 = which;
				
				if (which == 3) {
					// Open filter view
					SearchRequestEditFragment.updateMatchList(fragment);
				}
			}
		});

		// The positive button only closes the dialog; no choice is made.
		builder.setPositiveButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		// A failure to show the dialog is ignored, leaving the type unchanged.
		try {
			dialog.show();
		} catch (Exception e) {
		}

	}

}
