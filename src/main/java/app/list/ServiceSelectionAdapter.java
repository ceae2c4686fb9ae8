/*
 * Shows the services of the host fragment's current bouquet as one page of a RecyclerView,
 * filtered by searchText, with entries flagged by flagged2 left out. The host's current service is
 * drawn bold on a highlight background. Tapping a row or its title reports the service to the host
 * as a ServicePickerBase and runs a controller task named by sourceName. Each finished page load
 * triggers SPINNER_SERVICE_DATA_AVAILABLE.
 */
package app.list;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.adapters.ItemAdapter;
import app.core.EpgController;
import app.decor.BaseEventAdapter2;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;
import app.timer.ServicePickerBase;

/**
 * Adapter for selecting a service with a single tap.
 */
public final class ServiceSelectionAdapter extends ItemAdapter<ServiceSelectionAdapter.ServiceViewHolder> {

    /**
     * Passed as the second argument to runTask when a service is tapped.
     */
    public final String sourceName;
    public final int layoutId;
    public final ContentFragment host;
    public final boolean showLogos;

    public String searchText;

    public ServiceSelectionAdapter(FragmentActivity context, RecyclerView recyclerView,
                                   ContentFragment host, String sourceName, boolean showLogos) {

        super(context, recyclerView, new ServiceDiffCallback());
        this.tag = "ServicesSelection";

        this.sourceName = sourceName;
        layoutId = R.layout.listitem_service_selection;

        this.host = host;
        // Logos appear only if the caller asks for them and the inherited usePicons is also true.
        this.showLogos = showLogos && usePicons;

        // Starts the first load; it comes last so host and showLogos are already set.
        reloadVisible(null, null, false);
    }

    @Override
    public final void setFilterText(String text) {
        // Only the text is stored; the filtering itself happens in queryPage during the reload.
        this.searchText = text;
        reloadVisible(null, null, false);
    }

    @NonNull
    @Override
    public final ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layoutId, parent, false);

        return new ServiceViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ServiceViewHolder holder = (ServiceViewHolder) viewHolder;
        ServiceEntry event = (ServiceEntry) getItemAt(position, true);

        // Set data
        holder.titleText.setText((event.serviceId + 1) + " - " + event.serviceName);

        // Logo
        if (showLogos && EpgController.getOrCreateInstance(ContentFragment.mainActivity).hasPicon(event.getReference())) {
            Bitmap picon = EpgController.getOrCreateInstance(ContentFragment.mainActivity).getPicon(event.getReference(), false);
            holder.logoView.setImageBitmap(picon);
            holder.logoView.setVisibility(View.VISIBLE);
        } else {
            holder.logoView.setVisibility(View.GONE);
        }

        // Highlights the row whose reference equals the host's current service; the drawable
        // depends on the dark-skin setting.
        if (host.getService() != null && event.getReference().equals(host.getService().getReference())) {
            if (EpgController.getOrCreateInstance(ContentFragment.mainActivity).isDarkSkin())
                holder.rowBackground.setBackgroundResource(R.drawable.chip_selection_dark);
            else
                holder.rowBackground.setBackgroundResource(R.drawable.chip_selection);
            holder.titleText.setTypeface(null, Typeface.BOLD);
        } else {
            holder.titleText.setTypeface(null, Typeface.NORMAL);
            // Recycled holders would keep a previous highlight, so the normal typeface and an
            // empty background are set again here.
            holder.rowBackground.setBackgroundDrawable(null);
        }

        holder.itemView.setOnClickListener(new ServiceClickListener(this, holder, 0));
        // The title gets its own listener too, so a tap on the text selects the service just as a
        // tap on the row does.
        holder.titleText.setOnClickListener(new ServiceRowClickListener(this, holder, 0));
    }

    protected void onServiceSelected(RecyclerView.ViewHolder holder) {
        // Reads the holder's position at click time, so the entry is current even after the list
        // has shifted; the host must be a ServicePickerBase or the cast fails.
        ServiceEntry selected = (ServiceEntry) getItemAt(holder.getAdapterPosition(), true);
        String title = selected.serviceName;
        ((ServicePickerBase) host).onServiceSelected(selected);

        // Trigger action
        EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(selected, sourceName);
    }

    @Override
    public final boolean isSelectionMode() {
        return false;
    }

    @Override
    public final int getPageSize() {
        // A page of 10000 means a bouquet normally fits on one page; queryPage ignores offset and
        // limit anyway.
        return 10000;
    }

    /**
     * Query the elements in one specific page.
     *
     * @param offset Current offset
     * @param limit  Limit for the request
     * @return Page object
     */
    @Override
    public final BaseEventAdapter2.PageResult queryPage(int offset, int limit, ServiceBouquet bouquet, ServiceEntry event) {

        BaseEventAdapter2.PageResult result = new BaseEventAdapter2.PageResult();
        ArrayList<ServiceEntry> events = new ArrayList<>();
        // With no host the result is empty, and its count is 0.
        if (host != null) {
            // Skip empty entries and those not matching the search text
            for (ServiceEntry epgEvent : (ArrayList<ServiceEntry>) host.getBouquet().getServices()) {
                if (epgEvent.flagged2) {
                    continue;
                }

                // Filter string
                if (searchText != null && searchText.trim().length() != 0
                        && !epgEvent.serviceName.toLowerCase().contains(searchText.toLowerCase()))
                    continue;

                events.add(epgEvent);
            }
        }

        result.events = events;
        // The count is taken after filtering, and the page is always 0.
        result.totalCount = events.size();
        result.page = 0;

        return result;
    }

    @Override
    public final void refresh(int itemIndex) {
        reloadVisible(null, null, false);
    }

    //////////////
    // View Holder
    //////////////
    public static final class ServiceViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;
        public final View rowBackground;
        public final ImageView logoView;

        public ServiceViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.serviceText);
            logoView = itemView.findViewById(R.id.imageButtonLogo);
            rowBackground = itemView.findViewById(R.id.layoutSelectionLine);
        }
    }

    @Override
    public final void onPageLoaded(int page, List events) {

        EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask("", "SPINNER_SERVICE_DATA_AVAILABLE");
    }
}
