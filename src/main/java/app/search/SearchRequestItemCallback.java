/*
 * Tells a DiffUtil list diff that entries are the same item when reference and start second match,
 * and unchanged when titles match; a null reference or title on the old entry counts as different.
 */
package app.search;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import app.model2.EpgEvent;

public final class SearchRequestItemCallback extends DiffUtil.ItemCallback<EpgEvent> {

	@Override
	public final boolean areItemsTheSame(EpgEvent oldItem, @NonNull EpgEvent newItem) {
		if (oldItem.getReference() == null)
			return false;
			

		return oldItem.getReference().equals(newItem.getReference()) && oldItem.getStartSeconds() == newItem.getStartSeconds(); 
	}

	@Override
	public final boolean areContentsTheSame(EpgEvent oldItem, @NonNull EpgEvent newItem) {
		if (oldItem.getTitle() == null)
			return false;

		return oldItem.getTitle().equals(newItem.getTitle());
	}
}
