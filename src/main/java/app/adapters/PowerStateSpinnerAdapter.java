/*
 * Builds the power-state spinner. Position 0 is a label for the receiver's current power state, as
 * reported by AutoProfileSwitch, and the rest are that state's action values from resources. As a
 * side effect it sets PreferencesManager.profileFlag to true for offline states and false for
 * standby or on. The label and the profile name are kept in static fields shared with other code.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import de.zenrotec.dreamepg.premium.R;

import java.util.Arrays;

import app.prefs.AutoProfileSwitch;
import app.prefs.PreferencesManager;

public final class PowerStateSpinnerAdapter extends ArrayAdapter<String> {

	public static String powerStateLabel = null;
	public static String powerStateValue = null;

	public int powerState;

	public PowerStateSpinnerAdapter(Context context, Activity activity) {
		super(context, R.layout.custom_spinner);

		String[] values = null;

		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Default label used before any state is read; it is overwritten by every branch below.
		if (powerStateLabel == null) {
			powerStateLabel = context.getString(R.string.powerstate_standby);
		}

		// get current info
		powerState = AutoProfileSwitch.getInstance(activity).powerState;

		// The profile name is recorded only when the state is 1 (on); other states leave the last
		// stored value.
		if (powerState == 1) {
			powerStateValue = AutoProfileSwitch.getInstance(activity).profileName;
		}

		// An already set profileFlag or state -1 counts as offline before the state is checked.
		// Otherwise 0 is standby, 1 is on, 2 is web interface offline, and any other value is
		// offline.
		if (PreferencesManager.getInstance().profileFlag || powerState == -1) {
			values = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
			powerStateLabel = getContext().getString(R.string.powerstate_offline);

			PreferencesManager.init(getContext()).profileFlag = true;
		} else {
			if (powerState == 0) {
				values = getContext().getResources().getStringArray(R.array.powerstate_standby_values);
				powerStateLabel = getContext().getString(R.string.powerstate_standby);

				PreferencesManager.init(getContext()).profileFlag = false;
			} else if (powerState == 1) {
				values = getContext().getResources().getStringArray(R.array.powerstate_on_values);
				powerStateLabel = getContext().getString(R.string.powerstate_on);

				PreferencesManager.init(getContext()).profileFlag = false;
			} else if (powerState == 2) {
				values = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
				powerStateLabel = getContext().getString(R.string.powerstate_webif_offline);

				PreferencesManager.init(getContext()).profileFlag = true;
		    } else {
				values = getContext().getResources().getStringArray(R.array.powerstate_offline_values);
				powerStateLabel = getContext().getString(R.string.powerstate_offline);

				PreferencesManager.init(getContext()).profileFlag = true;
			}
		}

		// The label is inserted at position 0 after the values are added, so the values start at
		// position 1.
		this.addAll(Arrays.asList(values));
		this.insert(powerStateLabel, 0);

		this.notifyDataSetChanged();
	}
}
