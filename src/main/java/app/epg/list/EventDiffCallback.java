package app.epg.list;

import androidx.recyclerview.widget.DiffUtil;

import app.model2.EpgEvent;

/**
 * Diff callback for single-EPG lists. Items are identified by start time and redrawn when title or
 * running state changes.
 */
public final class EventDiffCallback extends DiffUtil.ItemCallback<EpgEvent> {

  /**
   * Compares start, title and running state of two EPG events.
   *
   * @param oldItem old EPG event item
   * @param newItem modified EPG event item to compare
   * @return TRUE, if contents are considered equal, FALSE otherwise
   */
  @Override public final boolean areContentsTheSame(EpgEvent oldItem, EpgEvent newItem) {
    // A null old title never counts as equal, so such rows are always rebound.
    return oldItem.getStartSeconds() == newItem.getStartSeconds()
        && oldItem.getTitle() != null
        && oldItem.getTitle().equals(newItem.getTitle())
        && oldItem.isRunning() == newItem.isRunning();
  }


  /**
   * Compares two items based on the start time of the event.
   *
   * @param oldItem old item to compare via identifier
   * @param newItem new item to compare to old item
   * @return  TRUE, if items are considered functionally equal, FALSE otherwise
   */
  @Override public final boolean areItemsTheSame(EpgEvent oldItem, EpgEvent newItem) {
    // Two events with the same start second are treated as the same item, even if their titles
    // differ.
    return oldItem.getStartSeconds() == newItem.getStartSeconds();
  }
}
