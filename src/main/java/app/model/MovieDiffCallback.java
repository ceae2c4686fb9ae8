/*
 * Tells a RecyclerView list differ whether two EpgEvent entries are the same row and whether that
 * row's shown content changed.
 */
package app.model;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import app.model2.EpgEvent;

public final class MovieDiffCallback extends DiffUtil.ItemCallback<EpgEvent> {
    @Override
    public final boolean areContentsTheSame(EpgEvent oldObject, @NonNull EpgEvent newObject) {
        // Durations compare in whole minutes, so 125 s and 170 s both give 2; a null old title
        // always counts as changed.
        return oldObject.getTitle() != null && oldObject.getTitle().equals(newObject.getTitle()) && oldObject.durationSeconds / 60 == newObject.durationSeconds / 60 && Objects.equals(oldObject.eventId, newObject.eventId);
    }

    @Override
    public final boolean areItemsTheSame(EpgEvent oldObject, @NonNull EpgEvent newObject) {
        return oldObject.serviceName != null && oldObject.serviceName.equals(newObject.serviceName);
    }
}
