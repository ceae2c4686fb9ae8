/*
 * DiffUtil callback that treats two EPG events as the same item with the same contents when their
 * titles are equal; an old item with a null title never matches.
 */
package app.dialogs;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.model2.EpgEvent;

public final class MovieDiffCallback extends DiffUtil.ItemCallback<EpgEvent> {

    @Override
    public boolean areItemsTheSame(@NonNull EpgEvent oldItem, @NonNull EpgEvent newItem) {
        return oldItem.getTitle() != null && oldItem.getTitle().equals(newItem.getTitle());
    }

    @Override
    public boolean areContentsTheSame(@NonNull EpgEvent oldItem, @NonNull EpgEvent newItem) {
        return oldItem.getTitle() != null && oldItem.getTitle().equals(newItem.getTitle());
    }
}
