/*
 * Handles a tap on an auto-timer row. With a selection active, the tap adds or removes the row
 * from it. Otherwise the tap clears the selection and opens the editor for that auto-timer.
 */
package app.timer;

import android.view.View;

import app.autotimer.SearchCriteria;
import app.ContentFragment;

public final class AutoTimerClickListener implements View.OnClickListener
{
    public final AutoTimerAdapter adapter;
    public final SearchCriteria timer;

    public AutoTimerClickListener(AutoTimerAdapter autoTimerAdapter, SearchCriteria autoTimer)
    {
        adapter = autoTimerAdapter;
        timer = autoTimer;
    }

    @Override
    public final void onClick(View v)
    {
        // Any selected item means the adapter is in multi-select, so the tap only toggles this
        // row.
        if (adapter.getSelectedEvents().size() != 0)
        {
            adapter.toggleSelection(v, this.timer);
        }
        else
        {
            adapter.clearSelection();
            // The controller is cast to TimerFragment. When it is null, nothing opens.
            TimerFragment fragment = (TimerFragment) adapter.controller;
            if (fragment != null)
            {
                fragment.onActionDone();
                // Both flags are false here, while the add button in TimerFragment passes true as
                // the first flag.
                fragment.showAutoTimerEditor(ContentFragment.mainActivity, timer, false, false);
            }
        }
    }
}
