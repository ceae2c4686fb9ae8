/*
 * Handles a long press on an auto-timer row by toggling that row's selection.
 */
package app.timer;

import android.view.View;

import app.autotimer.SearchCriteria;

public final class AutoTimerLongClickListener implements View.OnLongClickListener
{
    public final AutoTimerAdapter adapter;
    public final SearchCriteria timer;

    public AutoTimerLongClickListener(AutoTimerAdapter autoTimerAdapter, SearchCriteria autoTimer)
    {
        adapter = autoTimerAdapter;
        timer = autoTimer;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        adapter.toggleSelection(view, this.timer);
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }
}
