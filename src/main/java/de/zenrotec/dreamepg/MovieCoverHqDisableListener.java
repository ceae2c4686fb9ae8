/*
 * Dialog button handler that turns off the high-quality cover option, both in stored preferences
 * and in the preference widget on screen.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import app.prefs.PreferencesManager;

public final class MovieCoverHqDisableListener implements DialogInterface.OnClickListener {

	public final Preference preference;

	public MovieCoverHqDisableListener(Preference preference) {
		this.preference = preference;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The stored value is written first, so it is off even when the widget is neither type
		// checked below.
		PreferencesManager.getInstance().putBoolean("check_use_cover_hq", false);
		// SwitchPreference and CheckBoxPreference are separate subclasses, so the order of these
		// checks does not matter; other preference types keep their displayed state.
		if (preference instanceof SwitchPreference) {
			SwitchPreference pref = (SwitchPreference) preference;
			pref.setChecked(false);
		} else if (preference instanceof CheckBoxPreference) {
			CheckBoxPreference pref = (CheckBoxPreference) preference;
			pref.setChecked(false);
		}
	}
}
