/*
 * Opens the owner's selection dialog for the repeat field, using the day lists given at
 * construction and mode 1.
 */
package app.timer;

import android.view.View;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class RepeatClickListener implements View.OnClickListener
{
    public final List selectedItems;
    public final List items;
    public final TimerEditFragment owner;

    public RepeatClickListener(final TimerEditFragment fragment, ArrayList daysList, ArrayList tmpSelectedDays)
    {
        owner = fragment;
        items = daysList;
        selectedItems = tmpSelectedDays;
    }

    @Override
    public final void onClick(View v)
    {
        // The lists are passed by reference each time, not rebuilt, unlike the tag lists that
        // TagsClickListener creates on every tap.
        owner.showSelectionDialog(R.id.textViewRepeat, this.items, this.selectedItems, 1);
    }
}
