/*
 * Preference change listener for the misc settings screen. For an Integer value under
 * theme_color_light or theme_color_dark, it stores the color and passes it to the fragment's
 * saveThemeColor. For any key and value, it then clears the controller caches, recreates the
 * settings activity and posts RECREATE_ACTIVITY.
 */
package app.prefs;

import android.preference.Preference;

import app.core.EpgController;
import de.zenrotec.dreamepg.SettingsActivity;

public final class MiscPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsActivity.MiscPreferenceFragment fragment;

    public MiscPreferenceChangeListener(SettingsActivity.MiscPreferenceFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {

        int mode = SettingsActivity.MiscPreferenceFragment.DEFAULT_VALUE;


        final SettingsActivity.MiscPreferenceFragment fragment = this.fragment;

        if (newValue instanceof Integer) {

            if ("theme_color_light".equals(preference.getKey())) {
                PreferencesManager.init(fragment.getActivity()).putInt((Integer) newValue, "theme_color_light");

                // update theme preference
                fragment.saveThemeColor(newValue, "light");
            } else if ("theme_color_dark".equals(preference.getKey())) {
                PreferencesManager.init(fragment.getActivity()).putInt((Integer) newValue, "theme_color_dark");

                // update theme preference
                fragment.saveThemeColor(newValue, "dark");
            }


        }

        EpgController.getOrCreateInstance(fragment.getActivity()).clearCaches();

        // recreate settings and main activity
        fragment.getActivity().recreate();

        EpgController.getOrCreateInstance(fragment.getActivity()).runTask(null, "RECREATE_ACTIVITY");

        // Returning false stops the preference framework from persisting newValue itself. The
        // theme colors were already stored above, and other values are not stored by this
        // listener.
        return false;
    }

}
