/*
 * Compares timer rows of EpgEvent for DiffUtil. Two rows are the same timer when their
 * recordStatus values match. Their contents are unchanged when the titles match and both the start
 * and end seconds are equal.
 */
package app.timer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.model2.EpgEvent;

public final class TimerDiffCallback extends DiffUtil.ItemCallback {
    @Override
    public boolean areContentsTheSame(Object oldItem, @NonNull Object newItem) {
        EpgEvent oldChannel = (EpgEvent) oldItem;
        EpgEvent newChannel = (EpgEvent) newItem;
        // A null title on the old item always reports changed contents, so that row is bound
        // again.
        return oldChannel.getTitle() != null && oldChannel.getTitle().equals(newChannel.getTitle()) && oldChannel.getStartSeconds() == newChannel.getStartSeconds() && oldChannel.getEndSeconds() == newChannel.getEndSeconds();
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, @NonNull Object newItem) {
        EpgEvent oldChannel = (EpgEvent) oldItem;
        EpgEvent newChannel = (EpgEvent) newItem;
        // A null recordStatus never matches, so DiffUtil treats that row as removed and a new one
        // inserted.
        return oldChannel.recordStatus != null && oldChannel.recordStatus.equals(newChannel.recordStatus);
    }
}
