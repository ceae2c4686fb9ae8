/*
 * Item comparer for list diffing that treats two events as the same item and as having the same
 * contents when their titles are equal.
 */
package app.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.model2.EpgEvent;

/**
 * Diff callback - Compares only the title.
 */
public final class ServiceDiffCallback extends DiffUtil.ItemCallback<EpgEvent> {
    @Override
    public boolean areItemsTheSame(@NonNull EpgEvent oldItem, @NonNull EpgEvent newItem) {
        // An old item with a null title never matches, so it always counts as a different item.
        return oldItem.getTitle() != null && oldItem.getTitle().equals(newItem.getTitle());
    }

    @Override
    public boolean areContentsTheSame(@NonNull EpgEvent oldItem, @NonNull EpgEvent newItem) {
        return oldItem.getTitle() != null && oldItem.getTitle().equals(newItem.getTitle());
    }
}
