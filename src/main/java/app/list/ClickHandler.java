/*
 * Serves two click targets, chosen by kind. For kind 0, target is a BouquetSelectionAdapter and
 * holder is a RecyclerView.ViewHolder: the click fetches that row's bouquet, passes it to the
 * adapter's selected fragment if one is set, and runs the controller task named by the adapter's
 * label. For any other kind, target is an EventDetailFragment and holder is the EpgEvent it shows
 * as the previous event.
 */
package app.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.detail.EventDetailFragment;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;

public final class ClickHandler implements View.OnClickListener {
	public final Object target;
	public final Object holder;
    public final int kind;

	public ClickHandler(Object target, Object holder, int kind) {
        this.kind = kind;
		this.target = target;
		this.holder = holder;
	}

	@Override
	public void onClick(View view) {
        switch (kind) {
            case 0:
                BouquetSelectionAdapter bouquetselectionadapter = (BouquetSelectionAdapter) target;
                RecyclerView.ViewHolder h = (RecyclerView.ViewHolder) holder;
                // getAdapterPosition is read at click time, so the lookup follows the row's
                // current place in the adapter, not where it was when bound.
                ServiceBouquet bouquet = (ServiceBouquet) bouquetselectionadapter.getItemAt(h.getAdapterPosition(), true);
                ContentFragment fragment = bouquetselectionadapter.selectedService;
                if (fragment != null)
                    fragment.setBouquet(bouquet);
                EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(bouquet, bouquetselectionadapter.label);
                break;
            default:
                EventDetailFragment eventdetailfragment = (EventDetailFragment) target;
                EpgEvent epgevent = (EpgEvent) holder;
                eventdetailfragment.showPreviousEvent(epgevent);
			break;
		}
	}
}
