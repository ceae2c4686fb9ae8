/*
 * Feeds a RecyclerView with every bouquet the controller holds, optionally followed by two
 * synthetic all-services entries for TV and radio, and highlights the bouquet of a given
 * ContentFragment. loadData runs on construction and on every reload, and loadItems supplies the
 * whole list as a single page. Each item change sends SPINNER_BQ_AVAILABLE through the controller.
 * Each row shows title4 with a TV or radio icon and routes taps to ClickHandler with action 0.
 */
package app.list;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.adapters.ItemAdapter;
import app.core.EpgController;
import app.decor.BaseEventAdapter2.PageResult;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class BouquetSelectionAdapter extends ItemAdapter<BouquetSelectionAdapter.BouquetViewHolder> {
    public final String label;
    /**
     * Bouquets whose id equals this value as a string are left out; the constructor sets it to
     * null, so every bouquet is kept.
     */
    public final Integer excludedId;
    // Cache drawables
    public final Drawable tvIcon;
    /**
     * Both icons are resolved once from theme attributes, so they match the skin that is active
     * when the adapter is built.
     */
    public final Drawable radioIcon;
    /**
     * The fragment whose getBouquet decides which row is highlighted; it may be null, in which
     * case no row is highlighted.
     */
    public final ContentFragment selectedService;
    /**
     * When true, the two synthetic all-services entries are appended after the real bouquets.
     */
    public final boolean includeAll;
    // Cache layout resource ID
    public final int itemLayout;

    public BouquetSelectionAdapter(FragmentActivity activity, RecyclerView recyclerView, ContentFragment selectedService, String label, boolean includeAll) {
        // The diff callback, together with areItemsTheSame below, decides which rows count as the
        // same item across reloads.
        super(activity, recyclerView, new BouquetDiffCallback());
        this.tag = "BouquetSelection";

        this.label = label;
        this.includeAll = includeAll;

        // Cache drawables
        this.tvIcon = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_bq_tv);
        this.radioIcon = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_bq_radio);

        // Cache layout resource ID
        this.itemLayout = R.layout.listitem_bouquet_selection;

        this.selectedService = selectedService;
        this.excludedId = null;

        // Load initial data
        loadData(null, null, false);
    }

    @Override
    public void onReload(int mode) {
        // Reload data when requested
        loadData(null, null, false);
    }

    /**
     * One page of up to 10000 items; together with isPaged returning false, all bouquets arrive in
     * a single load.
     */
    @Override
    public int getPageSize() {
        // No pagination for bouquet selection
        return 10000;
    }

    @Override
    public boolean isPaged() {
        return false;
    }

    /**
     * Two items are the same if the base check says so or if both have equal non-null titles, so a
     * row whose title is unchanged keeps its identity across reloads.
     */
    @Override
    public boolean areItemsTheSame(EpgEvent oldItem, EpgEvent newItem) {
        // Items with the same title also count as the same
        return super.areItemsTheSame(oldItem, newItem) ||
               (oldItem != null && newItem != null &&
                oldItem.getTitle() != null &&
                oldItem.getTitle().equals(newItem.getTitle()));
    }

    /**
     * The page and the items are ignored; this only signals that bouquets are available.
     */
    @Override
    public void onItemsChanged(int page, List items) {
        // Notify that bouquets are available
        EpgController.getOrCreateInstance(ContentFragment.mainActivity)
            .runTask("", "SPINNER_BQ_AVAILABLE");
    }

    /**
     * offset, limit and the reverse arguments are not used; every call returns the full list as
     * page 0.
     */
    @Override
    public PageResult loadItems(int offset, int limit, final ServiceBouquet reverseBouquet, ServiceEntry reverseService) {
        // Load all bouquets from controller
        PageResult pageResult = new PageResult();
        ArrayList bouquets = new ArrayList<>();

        if (excludedId != null) {
            // Filter out excluded ID
            for (ServiceBouquet b : EpgController.getOrCreateInstance(ContentFragment.mainActivity).getBouquets()) {
                // The comparison is done on strings, so an excludedId of 7 drops the bouquet whose
                // id is "7".
                if (!excludedId.toString().equals(b.id)) {
                    bouquets.add(b);
                }
            }
        } else {
            bouquets.addAll(EpgController.getOrCreateInstance(ContentFragment.mainActivity)
                .getBouquets());
        }

        // Add special "All Services" bouquets if requested
        if (includeAll) {
            // Synthetic entries are built with ServiceBouquet(0) and get the fixed ids ALL_TV and
            // ALL_RADIO, which the highlight check compares like real ids.
            ServiceBouquet tv = new ServiceBouquet(0);
            tv.setTitle(ContentFragment.mainActivity.getString(R.string.all_services_tv));
            tv.id = "ALL_TV";
            bouquets.add(tv);

            ServiceBouquet radio = new ServiceBouquet(0);
            radio.setTitle(ContentFragment.mainActivity.getString(R.string.all_services_radio));
            radio.id = "ALL_RADIO";
            bouquets.add(radio);
        }

        pageResult.events = bouquets;
        // totalCount is the final list size; for example, 12 bouquets with includeAll give 14.
        pageResult.totalCount = bouquets.size();
        pageResult.page = 0;
        return pageResult;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BouquetViewHolder viewHolder = (BouquetViewHolder) holder;
        ServiceBouquet bouquet = (ServiceBouquet) getEventAt(position, true);

        // Set title
        viewHolder.titleView.setText(bouquet.title4);

        // Set icon with cached drawables
        if (bouquet.radio) {
            // Radio bouquets get the radio icon and all others get the TV icon.
            viewHolder.logoView.setImageDrawable(radioIcon);
        } else {
            viewHolder.logoView.setImageDrawable(tvIcon);
        }

        // Highlight selected bouquet
        if (selectedService != null && selectedService.getBouquet() != null &&
            bouquet.id.equals(selectedService.getBouquet().id)) {
            // Set selection line accent
            if (EpgController.getOrCreateInstance(ContentFragment.mainActivity).isDarkSkin()) {
                viewHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection_dark);
            } else {
                viewHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection);
            }

            // The selected bouquet is matched by id equality, so every bound bouquet needs a
            // non-null id.
            viewHolder.titleView.setTypeface(null, Typeface.BOLD);
        } else {
            // Recycled holders may still carry the highlight from another row, so the plain state
            // is set explicitly.
            viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
            viewHolder.selectionLine.setBackgroundDrawable(null);
        }

        // Click handlers
        viewHolder.itemView.setOnClickListener(new ClickHandler(this, holder, 0));
        viewHolder.titleView.setOnClickListener(new ClickHandler(this, holder, 0));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Use cached layout resource ID
        View view = LayoutInflater.from(context).inflate(itemLayout, parent, false);
        return new BouquetViewHolder(view);
    }

    // Helper class that caches references to the view for each bouquet item
    public static final class BouquetViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView logoView;
        public final RelativeLayout selectionLine;

        /**
         * The three views are looked up once per holder and reused each time the holder is bound.
         */
        public BouquetViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.bouquetText);
            logoView = itemView.findViewById(R.id.imageButtonLogo);
            selectionLine = itemView.findViewById(R.id.layoutSelectionLine);
        }
    }
}
