/*
 * Preference click listener on the movie settings screen that opens a LocationsDialog. It hands
 * the dialog the fragment's activity and shows it through the fragment's manager under the tag
 * fragment_recordingpath_dialog.
 */
package app.prefs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.preference.Preference;

import app.dialogs.LocationsDialog;
import de.zenrotec.dreamepg.SettingsActivity;

public final class RecordingPathClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.MoviePreferenceFragment fragment;

    public RecordingPathClickListener(SettingsActivity.MoviePreferenceFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {

        int mode = SettingsActivity.MoviePreferenceFragment.DEFAULT_VALUE;


        Fragment fragment = this.fragment;

        FragmentManager fm = fragment.getFragmentManager();
        LocationsDialog newFragment = new LocationsDialog();
        newFragment.activity = fragment.getActivity();
        newFragment.show(fm, "fragment_recordingpath_dialog");

        // Returning false marks the click as not handled by this listener.
        return false;
    }

}
