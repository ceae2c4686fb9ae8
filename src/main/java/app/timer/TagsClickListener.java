/*
 * Opens the tag selection dialog. All known tag names are offered, and the words of the current
 * timer's description are pre-selected.
 */
package app.timer;

import android.view.View;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.Collections;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.TimerName;

public final class TagsClickListener implements View.OnClickListener
{
    public final TimerEditFragment owner;

    public TagsClickListener(TimerEditFragment fragment)
    {
        owner = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<String> selectedItems = new ArrayList<>();

        // The result of loadTags is cast to an ArrayList of TimerName, and only each name is
        // offered.
        ArrayList<TimerName> allItems = (ArrayList<TimerName>) EpgController.getOrCreateInstance(ContentFragment.mainActivity).loadTags();
        for (TimerName next : allItems)
            items.add(next.name);

        // The description is split on single spaces. "news sport" gives two entries, while an
        // empty description gives one empty entry.
        Collections.addAll(selectedItems, TimerEditFragment.getCurrentTimer().getDescription().split(" "));

        // Mode 0 here, where the repeat field's listener uses 1.
        owner.showSelectionDialog(R.id.textViewTags, items, selectedItems, 0);
    }
}
