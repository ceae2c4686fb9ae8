/*
 * Preference click listener on the movie settings screen that shows an alert in the controller's
 * dialog theme. The alert has the movie_update_title title, the movie_update_hint message and an
 * OK button that only closes it.
 */
package app.prefs;

import android.app.Fragment;
import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.core.EpgController;
import de.zenrotec.dreamepg.SettingsActivity;
import de.zenrotec.dreamepg.premium.R;

public final class MovieUpdateClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.MoviePreferenceFragment fragment;

    public MovieUpdateClickListener(SettingsActivity.MoviePreferenceFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {

        int mode = SettingsActivity.MoviePreferenceFragment.DEFAULT_VALUE;


        Fragment fragment = this.fragment;

        AlertDialog.Builder b = new AlertDialog.Builder(fragment.getActivity(), EpgController.getOrCreateInstance(fragment.getActivity()).getDialogTheme())
                .setTitle(R.string.movie_update_title)
                .setMessage(R.string.movie_update_hint)
                .setPositiveButton(R.string.ok, null);
        b.show();

        // Returning false leaves the click unhandled, so the preference's own default action, if
        // it has one, still runs.
        return false;
    }

}
