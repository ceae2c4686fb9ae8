/*
 * Lists services whose title contains the search text as RecyclerView rows drawn from
 * view_services. The constructor and reload call reloadVisible in the base adapter, which relies
 * on queryCursor, createColumnIndexes and createEvent to turn each row into an EpgEvent.
 * onBindViewHolder then draws the service name, reference, bouquet line and picon. Taps and long
 * presses reach toggleSelection through ItemClickListener and ItemLongClickListener. onPageLoaded
 * reports each page's row count to the controller.
 */
package app.search;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.prefs.PreferencesManager;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter2;
import app.decor.ColumnInfo;
import app.model2.EpgEvent;

import java.util.List;

public final class ServiceSearchAdapter extends BaseEventAdapter2<ServiceSearchAdapter.ServiceViewHolder> {

    /**
     * Cursor column positions for title, serviceref and bouquet, resolved once per cursor by
     * createColumnIndexes.
     */
    public static final class ColumnIndexes implements ColumnInfo {

        public int bouquetIndex = 0;
        public int serviceRefIndex = 0;
        public int titleIndex = 0;
    }

    public static final class ServiceViewHolder extends RecyclerView.ViewHolder {

        public final Button logoButton;
        public final ImageButton logoImage;
        public final TextView afterView;
        public final TextView channelNameView;
        public final TextView timeView;
        public final TextView titleView;

        public ServiceViewHolder(@NonNull View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(de.zenrotec.dreamepg.premium.R.id.eventNameLabel);
            this.timeView = (TextView) view.findViewById(de.zenrotec.dreamepg.premium.R.id.eventTimeLabel);
            this.afterView = (TextView) view.findViewById(de.zenrotec.dreamepg.premium.R.id.eventAfterlabel);
            this.logoImage = (ImageButton) view.findViewById(de.zenrotec.dreamepg.premium.R.id.imageButtonLogo);
            this.logoButton = (Button) view.findViewById(de.zenrotec.dreamepg.premium.R.id.buttonLogo);
            this.channelNameView = (TextView) view.findViewById(de.zenrotec.dreamepg.premium.R.id.channelName);
        }
    }

    public final String bouquetLabel;
    /**
     * Set to true in the constructor and never changed here, so toggleSelection always reaches the
     * base class.
     */
    public final boolean clickable;

    /**
     * Search text matched against service titles; setFilterText replaces it, and queryCursor reads
     * it on each query.
     */
    public String query;

    public final int itemLayout;

    public final String notInBouquetLabel;

    public final Drawable placeholderIcon;

    /**
     * Picon size preference, 0 when unset, passed unchanged to bindPicon.
     */
    public final Integer piconSize;

    public final boolean showPicons;

    public ServiceSearchAdapter(Activity activity, Activity hostActivity, ContentFragment fragment, RecyclerView recyclerView, String query, boolean showPicons, String cacheKey, SearchRequestContentCallback host, BaseAdapterCallback callback, int mode) {
        super(hostActivity, fragment, recyclerView, host, callback, mode);
        this.cacheKey = cacheKey;
        this.query = query;
        this.clickable = true;
        // Themed bouquet icon shown in place of a picon when bindPicon reports none.
        this.placeholderIcon = EpgController.getOrCreateInstance(activity).getThemeDrawable(de.zenrotec.dreamepg.premium.R.attr.icon_bouquets_enabled);
        this.showPicons = showPicons;
        this.itemLayout = de.zenrotec.dreamepg.premium.R.layout.listitem_event_search;
        this.bouquetLabel = activity.getString(de.zenrotec.dreamepg.premium.R.string.bq_line);
        this.notInBouquetLabel = activity.getString(de.zenrotec.dreamepg.premium.R.string.svc_not_in_bq);
        this.piconSize = PreferencesManager.init(activity).getInteger(Integer.valueOf(0), "picon_size");
        // Starts the first load, with the same arguments reload uses.
        this.reloadVisible(null, null, false);
    }

    @Override
    public final ColumnInfo createColumnIndexes(Cursor cursor) {
        ServiceSearchAdapter.ColumnIndexes indexes = new ServiceSearchAdapter.ColumnIndexes();
        indexes.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
        indexes.titleIndex = cursor.getColumnIndexOrThrow("title");
        indexes.bouquetIndex = cursor.getColumnIndexOrThrow("bouquet");
        return indexes;
    }

    @Override
    public final EpgEvent createEvent(Cursor cursor, ColumnInfo columnInfo) {
        EpgEvent event = new EpgEvent();
        ServiceSearchAdapter.ColumnIndexes indexes = (ServiceSearchAdapter.ColumnIndexes) columnInfo;
        event.setTitle(cursor.getString(indexes.titleIndex));
        event.setReference(cursor.getString(indexes.serviceRefIndex));
        // The name is taken from the title column, so title and name hold the same string.
        event.setName(cursor.getString(indexes.titleIndex));
        event.bouquetRef = cursor.getString(indexes.bouquetIndex);
        return event;
    }

    @Override
    public final int getActionMenuId() {
        return de.zenrotec.dreamepg.premium.R.menu.menu_actionbar_services;
    }

    @Override
    public final int getEmptyMessageId() {
        return de.zenrotec.dreamepg.premium.R.string.search_no_services;
    }

    @Override
    public final boolean isSelectionMode() {
        return true;
    }

    @Override
    public final Cursor queryCursor() {
        EpgDatabaseHelper database = EpgController.getOrCreateInstance(this.activity).database;
        // Matches the text anywhere in the title after escapeSqlString. For example, the query
        // News yields title LIKE "%News%".
        String selection = "title LIKE \"%" + EpgDatabaseHelper.escapeSqlString(this.query) + "%\"";
        // Grouping by serviceref gives one row per service, ordered by bouquet id, then title,
        // then reference.
        return database.database.query("view_services", null, selection, null, "serviceref", null, "bqid,title,serviceref");
    }

    @Override
    public final void reload(int page) {
        // The position is saved only when a controller is attached. reloadVisible then queries
        // again with the current text.
        this.resetCache(page);
        if (this.controller != null) {
            ContentFragment.savePosition(this.recyclerView, this.cacheKey);
        }

        this.reloadVisible(null, null, false);
    }

    @Override
    public final void setFilterText(String text) {
        this.query = text;
    }

    @Override
    public final boolean toggleSelection(View view, EpgEvent event) {
        // Returning true marks a long press as consumed once the base class has toggled the row.
        if (this.clickable) {
            super.toggleSelection(view, event);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean bothEventsNull(EpgEvent first, EpgEvent second) {
        if (!super.bothEventsNull(first, second)) {
            boolean sameReference = first.getReference() != null && first.getReference().equals(second.getReference());
            if (sameReference) {
                if (first.bouquetRef == null || !first.bouquetRef.equals(second.bouquetRef)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ServiceSearchAdapter.ServiceViewHolder(LayoutInflater.from(this.activity).inflate(this.itemLayout, parent, false));
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ServiceSearchAdapter.ServiceViewHolder viewHolder = (ServiceSearchAdapter.ServiceViewHolder) holder;
        EpgEvent event = this.getItemAt(position, true);
        // Rows flagged hasImage are drawn empty, with logo, button and channel name hidden, and
        // get no new listeners.
        if (((EpgEvent) event).hasImage) {
            viewHolder.titleView.setText("");
            viewHolder.timeView.setText("");
            viewHolder.logoImage.setVisibility(View.GONE);
            viewHolder.logoButton.setVisibility(View.GONE);
            viewHolder.channelNameView.setVisibility(View.GONE);
        } else {
            // A size code of -1 keeps the layout's text sizes. Otherwise unit 2 (scaled pixels) is
            // used, with the title sized from getIconSizeCode and the second line from
            // getListModeCode.
            if (this.getIconSizeCode() != -1) {
                viewHolder.titleView.setTextSize(2, (float) this.getIconSizeCode());
                viewHolder.timeView.setTextSize(2, (float) this.getListModeCode());
            }

            // Listeners are recreated on every bind because the holder is reused for other
            // positions and must capture this row's event.
            holder.itemView.setOnClickListener(new ItemClickListener(this, event));
            holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, event));
            this.updateSelectionBackground(holder.itemView, event);
            viewHolder.titleView.setText(event.getTitle());
            // The second line shows the service reference rather than a time.
            viewHolder.timeView.setText(event.getReference());
            String bouquetText;
            // A null or empty bouquet gives the not-in-bouquet text; otherwise the text is the
            // bouquet label, a space and the bouquet reference.
            if (((EpgEvent) event).bouquetRef != null && ((String) event.bouquetRef).length() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(this.bouquetLabel);
                builder.append(" ");
                builder.append(((EpgEvent) event).bouquetRef);
                bouquetText = builder.toString();
            } else {
                bouquetText = this.notInBouquetLabel;
            }

            viewHolder.afterView.setText(bouquetText);
            // Picons are requested with the inverse of showPicons. When bindPicon returns false,
            // the themed icon is shown centered and unscaled; otherwise the picon is fitted to the
            // view.
            boolean piconShown = this.bindPicon(event.getReference(), event.getName(), viewHolder.logoImage, null, position, !this.showPicons, event, viewHolder.channelNameView, false, false, this.piconSize, this.tabletLayout);
            if (!piconShown) {
                viewHolder.logoImage.setImageDrawable(this.placeholderIcon);
                viewHolder.logoImage.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                viewHolder.logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // The logo button is hidden in every row of this list.
            viewHolder.logoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPageChanged(int page) {}

    @Override
    public final void onPageLoaded(int count, List<EpgEvent> events) {
        EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(count, "SERVICES_SEARCH_COUNT");
    }
}
