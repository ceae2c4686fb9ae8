/*
 * Preference click listener that opens the tag editor dialog over the movie settings screen. It
 * gives the dialog the fragment's activity and shows it through the fragment's manager under the
 * tag fragment_tag_editor.
 */
package app.prefs;

import android.app.Fragment;
import android.preference.Preference;

import app.dialogs.TagEditorDialog;
import de.zenrotec.dreamepg.SettingsActivity;

public final class EditorPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.MoviePreferenceFragment fragment;

    public EditorPreferenceClickListener(SettingsActivity.MoviePreferenceFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {

        int mode = SettingsActivity.MoviePreferenceFragment.DEFAULT_VALUE;


        Fragment fragment = this.fragment;
        fragment.getClass();

        TagEditorDialog newFragment = new TagEditorDialog();
        newFragment.activity = fragment.getActivity();
        newFragment.show(fragment
                .getFragmentManager(), "fragment_tag_editor");

        // Returning false reports the click to the preference framework as not handled.
        return false;
    }

}
