/*
 * On click, loads the known tag names and the current timer's tags, then opens the owner's
 * selection dialog with position 0. The tag names serve as both display labels and ids, and the
 * timer's tags become the preselection.
 */
package app.autotimer;

import android.view.View;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.TimerName;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.Collections;

public final class TagsClickListener implements View.OnClickListener {
    public final AutoTimerEditFragment2 owner;

    public TagsClickListener(final AutoTimerEditFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        final ArrayList<String> displayNames = new ArrayList<String>();
        ArrayList<TimerName> tmpNames = EpgController.getOrCreateInstance(ContentFragment.mainActivity).loadTags();

        // The same list is passed as labels and ids, so each tag maps to itself in the dialog.
        for (TimerName name : tmpNames) {
            displayNames.add(name.name);
        }

        String tagsOfTimer = AutoTimerEditFragment2.currentTimer.getTags();
        ArrayList<String> selectedNames = new ArrayList<String>();
        // Tags are split on single spaces. For example, "a b" gives [a, b], while "a  b" gives [a,
        // "", b] because of the empty piece between the two spaces.
        Collections.addAll(selectedNames, tagsOfTimer.split(" "));
        // Position 0 makes showSelectionDialog enable the tag editor. When no tags exist it opens
        // the tag editor dialog instead.
        owner.showSelectionDialog(R.id.textViewTags, displayNames, displayNames, selectedNames, 0, R.string.timer_tags);
    }
}
