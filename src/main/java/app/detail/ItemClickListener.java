/*
 * Click handler for three list contexts, with the action chosen by kind. Kind 0 shows the previous
 * event in the detail fragment, and 1 runs the controller's task for the tapped time-selection
 * row. Any other value opens the movie adapter's event details.
 */
package app.detail;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.dialogs.TimeSelectionAdapter;
import app.model2.EpgEvent;
import app.model.MovieRecyclerViewAdapter;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Object holder;
    public final Object data;

    /**
     * The first argument is the owner (a fragment or an adapter) and the second is the payload;
     * their types must suit kind.
     */
    public ItemClickListener(Object one, Object other, int kind) {
        this.kind = kind;
        this.holder = one;
        this.data = other;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((EventDetailFragment) holder).showPreviousEvent((EpgEvent) data);
                break;
            case 1:
                TimeSelectionAdapter adapter = (TimeSelectionAdapter) holder;
                int defaultType = TimeSelectionAdapter.DEFAULT_TYPE;
                // The row position is read at click time, so it reflects any moves since the
                // holder was bound.
                EpgEvent event = adapter.getItemAt(((RecyclerView.ViewHolder) data).getAdapterPosition(), true);
                event.getTitle();
                EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(event, adapter.defaultSelection);
                break;
            default:
                MovieRecyclerViewAdapter movieAdapter = (MovieRecyclerViewAdapter) holder;
                int pending = MovieRecyclerViewAdapter.sortOrder;
                movieAdapter.openEventDetails((EpgEvent) data);
                break;
        }
    }
}
