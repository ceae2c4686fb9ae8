/*
 * Click handler for the admin timezone list preference that fills the list with timezones before
 * the preference opens.
 */
package de.zenrotec.dreamepg;

import android.preference.ListPreference;
import android.preference.Preference;

public final class AdminPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final ListPreference listPreference;

    public AdminPreferenceClickListener(ListPreference listPreference) {
        this.listPreference = listPreference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SettingsActivity.AdminPreferenceFragment.populateTimezones(listPreference);
        // Returning false leaves the click unconsumed, so the ListPreference goes on to open its
        // selection dialog with the entries just populated.
        return false;
    }
}
