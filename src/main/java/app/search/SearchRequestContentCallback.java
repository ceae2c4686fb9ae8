/*
 * Tells a DiffUtil list diff when two EpgEvent entries are the same item and when their content is
 * unchanged.
 */
package app.search;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.model2.EpgEvent;

public final class SearchRequestContentCallback extends DiffUtil.ItemCallback<EpgEvent> {

	@Override
	public final boolean areItemsTheSame(EpgEvent oldItem, @NonNull EpgEvent newItem) {
		if (oldItem.getReference() == null || !oldItem.getReference().equals(newItem.getReference()))
			return false;

		// Entries are the same item only when the old entry has a non-null reference and a
		// non-null bouquetRef, and both equal the new entry's.
		return oldItem.bouquetRef != null && oldItem.bouquetRef.equals(newItem.bouquetRef); 
	}

	@Override
	public final boolean areContentsTheSame(EpgEvent oldItem, @NonNull EpgEvent newItem) {
		if (oldItem.getReference() == null)
			return false;
			

		return oldItem.getReference().equals(newItem.getReference());
	}

}
