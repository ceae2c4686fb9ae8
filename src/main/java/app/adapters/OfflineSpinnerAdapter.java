/*
 * Spinner adapter that lists the saved profile names from PreferencesManager, followed by one
 * offline entry. Each dropdown row is styled by EpgController against the name of the current
 * mode, so the active profile, or the offline entry, can be marked.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;

import app.core.EpgController;
import app.prefs.PreferencesManager;

public final class OfflineSpinnerAdapter extends ArrayAdapter<String> {

	public final Context context;
	public final Spinner spinner;

	public OfflineSpinnerAdapter(Spinner spinner, Context context) {
		super(context, R.layout.custom_spinner);

		this.spinner = spinner;
		this.context = context;

		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The offline title is appended after the profiles, so it is always the last position.
		ArrayList<String> serviceNames = PreferencesManager.init(context).getProfileList(false);
		serviceNames.add(context.getString(R.string.offline_title));

		this.addAll(serviceNames);
	}

	@Override
	public View getDropDownView(int selectedItem, View view, @NonNull ViewGroup parent) {
		// When profileFlag is set, the offline title becomes the current name in place of the
		// active profile.
		String curServiceName = PreferencesManager.init(context).getActiveProfileName();

		if (PreferencesManager.init(context).profileFlag) {
			curServiceName = context.getString(R.string.offline_title);
		}

		View v = super.getDropDownView(selectedItem, view, parent);

		// Styling is skipped when no current name is known or no spinner was given; the plain row
		// from the superclass is returned.
		if (curServiceName != null && spinner != null)
			EpgController.getOrCreateInstance(getContext()).styleComboItem(v, curServiceName, selectedItem, spinner.getSelectedItemPosition(), false);

		return v;
	}
}
