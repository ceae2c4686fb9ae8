/*
 * Preference change listener that writes the new value as a String under its fixed key. When
 * reloadOnChange is set, it also updates the preference summary and posts PREFERENCE_CHANGED with
 * the preference's own key.
 */
package app.prefs;

import android.preference.Preference;

import app.core.EpgController;
import de.zenrotec.dreamepg.SettingsActivity;

public final class PreferenceChangeSaver implements Preference.OnPreferenceChangeListener {

    public final String key;
    public final boolean reloadOnChange;

    public PreferenceChangeSaver(String key, boolean reloadOnChange)
    {
        this.key = key;
        this.reloadOnChange = reloadOnChange;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // newValue must be a String; any other type throws ClassCastException here.
        PreferencesManager.getInstance().putString(this.key, (String) newValue);

        if (this.reloadOnChange) {
            SettingsActivity.updateSummary(preference, newValue);

            EpgController.getInstance().runTask(preference.getKey(), "PREFERENCE_CHANGED");
        }
        // Returning true lets the framework also persist the value under the preference's key.
        return true;
    }

}
