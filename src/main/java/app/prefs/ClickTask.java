/*
 * A click listener whose mode picks both the action and how target is cast. Mode 0 expects a
 * MainActivity and closes the virtual folder in the current fragment's movie adapter. Any other
 * mode expects an EventDetailFragment and sends it the movie_icon_short sheet action.
 */
package app.prefs;

import android.view.View;

import app.decor.BaseAdapterCallback;
import app.detail.EventDetailFragment;
import app.model.MovieRecyclerViewAdapter;
import de.zenrotec.dreamepg.MainActivity;

public final class ClickTask implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public ClickTask(int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v)
    {
        switch (mode)
        {
            case 0:
                // A failure anywhere in this cast chain, such as a null fragment or another
                // adapter type, is swallowed, so the click does nothing.
                try {
                    ((MovieRecyclerViewAdapter) ((BaseAdapterCallback) ((MainActivity) target)
                            .getCurrentFragment(false)
                            .pageHolder)
                            .getAdapter())
                            .closeVirtualFolder();
                } catch (Exception e) {
                }
                break;
            default:
                ((EventDetailFragment) target)
                        .handleSheetAction("movie_icon_short");
        }
    }

}
