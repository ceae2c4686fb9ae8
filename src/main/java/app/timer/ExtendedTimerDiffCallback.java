/*
 * Compares list items for DiffUtil when each item is both an EpgEvent and a SearchCriteria. Two
 * items count as the same entry when their SearchCriteria names match. Their contents count as
 * unchanged when both titles and sort values match.
 */
package app.timer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.autotimer.SearchCriteria;
import app.model2.EpgEvent;

public final class ExtendedTimerDiffCallback extends DiffUtil.ItemCallback {
    @Override
    public boolean areContentsTheSame(Object oldItem, @NonNull Object newItem) {
        EpgEvent oldChannel = (EpgEvent) oldItem;
        EpgEvent newChannel = (EpgEvent) newItem;
        // A null title or null sort value on the old item makes the contents compare as different,
        // so the row is bound again.
        return oldChannel.getTitle() != null && oldChannel.getTitle().equals(newChannel.getTitle()) && ((SearchCriteria) oldChannel).getSortBy() != null && ((SearchCriteria) oldChannel).getSortBy().equals(((SearchCriteria) newChannel).getSortBy());
    }

    @Override
    public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
        // A null name on the old item means it never matches, so DiffUtil treats it as removed and
        // a new item inserted.
        return ((SearchCriteria) oldItem).name != null && ((SearchCriteria) oldItem).name.equals(((SearchCriteria) newItem).name);
    }
}
