/*
 * Long-press handler that sends the movie icon's long-press action to the detail fragment.
 */
package app.detail;

import android.view.View;

public final class MovieLongClickListener implements View.OnLongClickListener {
    public final EventDetailFragment owner;

    public MovieLongClickListener(EventDetailFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.owner.handleSheetAction("movie_icon_long");
        // Returning true consumes the event, so no click follows.
        return true;
    }
}
