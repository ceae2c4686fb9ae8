/*
 * Click handler that picks its action from kind. Kind 0 tells a ServiceSelectionAdapter which
 * holder was tapped, and kind 1 tells an EventDetailFragment to show the given next event. Any
 * other kind clears the adapter's selection and opens search page 2 with the event's title.
 */
package app.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.decor.BaseEventAdapter2;
import app.detail.EventDetailFragment;
import app.model2.EpgEvent;
import app.search.SearchPagerAdapter;

import de.zenrotec.dreamepg.MainActivity;

public final class ServiceClickListener implements View.OnClickListener {
    /**
     * Decides how owner and argument are cast; a kind paired with the wrong types throws
     * ClassCastException on click.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((ServiceSelectionAdapter) owner).onServiceSelected((RecyclerView.ViewHolder) argument);
                break;
            case 1:
                ((EventDetailFragment) owner).nextEventClicked((EpgEvent) argument);
                break;
            default:
                BaseEventAdapter2 adapter = (BaseEventAdapter2) owner;
                EpgEvent event = (EpgEvent) argument;
                adapter.clearSelection();
                // Search opens only if the adapter has an activity and the shared mainActivity is
                // set; otherwise the selection is cleared and nothing else happens.
                if (adapter.activity != null) {
                    MainActivity activity = ContentFragment.mainActivity;
                    if (activity != null) {
                        // The static page override is set before the search fragment is shown, and
                        // both use 2.
                        SearchPagerAdapter.defaultPageOverride = 2;
                        activity.showSearchFragment(2, event.getTitle());
                    }
                }
                break;
        }
    }

    public ServiceClickListener(Object owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }
}
