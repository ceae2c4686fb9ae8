package app.adapters;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.decor.BaseEventAdapter2;
import app.decor.ColumnInfo;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the selection lists of the bottom sheets (bouquets, services, times): a paged event list
 * ({@link BaseEventAdapter2}) whose entries come from the controller instead of a database cursor. The subclass
 * supplies a page of entries; the hooks carry the names the selection lists use.
 *
 * @param <V> the view holder of the rows
 */
public abstract class ItemAdapter<V extends RecyclerView.ViewHolder> extends BaseEventAdapter2<V> {

    public final FragmentActivity context;
    /** Name of the list, for the log. */
    public String tag = "";
    /**
     * Kept to compare entries in areItemsTheSame.
     */
    public final DiffUtil.ItemCallback<EpgEvent> diffCallback;

    public ItemAdapter(FragmentActivity activity, RecyclerView recyclerView, DiffUtil.ItemCallback diffCallback) {
        // A selection list has no fragment and no pager, and starts at page 0.
        super(activity, null, recyclerView, diffCallback, null, 0);
        this.context = activity;
        this.diffCallback = diffCallback;
    }

    // ===== Loading =====

    @Override
    public PageResult queryPage(int page, int pageSize, ServiceBouquet bouquet, ServiceEntry service) {
        // queryPage, loadItems and loadData form a chain; a subclass may override any link.
        return loadItems(page, pageSize, bouquet, service);
    }

    public PageResult loadItems(int page, int pageSize, ServiceBouquet bouquet, ServiceEntry service) {
        return loadData(page, pageSize, bouquet, service);
    }

    /** One page of entries; a list that supplies none stays empty. */
    public PageResult loadData(int page, int pageSize, ServiceBouquet bouquet, ServiceEntry service) {
        // The default page is empty but never null: no events, a total of 0, and the page asked
        // for.
        PageResult result = new PageResult();
        result.events = new ArrayList<EpgEvent>();
        result.totalCount = 0;
        result.page = page;
        return result;
    }

    /** Loads the shown entries again. */
    public final void loadData(ServiceBouquet bouquet, ServiceEntry service, boolean force) {
        reloadVisible(bouquet, service, force);
    }

    public final void reload(ServiceBouquet bouquet, ServiceEntry service, boolean force) {
        reloadVisible(bouquet, service, force);
    }

    @Override
    public void onPageLoaded(int totalCount, List<EpgEvent> pageItems) {
        // onPageLoaded, onItemsChanged and onTimeAvailable form a chain that ends in the hook.
        onItemsChanged(totalCount, pageItems);
    }

    public void onItemsChanged(int totalCount, List items) {
        onTimeAvailable(totalCount, items);
    }

    /** A page of entries arrived. */
    public void onTimeAvailable(int totalCount, List items) {
    }

    // ===== Refreshing =====

    @Override
    public void refreshAt(int page) {
        refresh(page);
    }

    public void refresh(int page) {
        onRefresh(page);
    }

    public void onRefresh(int page) {
        onReload(page);
    }

    /** Drops the loaded entries and loads the shown ones again. */
    public void onReload(int page) {
        // The cache is dropped before the reload, so pages from before are not shown again.
        resetCache(page);
        // The reload runs without a bouquet or service and without force.
        reloadVisible(null, null, false);
    }

    // ===== Paging and selection =====

    @Override
    public int getPageSize() {
        // An unpaged list asks for Integer.MAX_VALUE entries, so the first page holds all of them.
        return isPaged() ? getMaxItems() : Integer.MAX_VALUE;
    }

    public int getMaxItems() {
        // The base page size; overriding this changes the size of a paged list.
        return super.getPageSize();
    }

    /** False: all entries are loaded as one page. */
    public boolean isPaged() {
        return true;
    }

    @Override
    public boolean isSelectionMode() {
        return isMultiSelect();
    }

    public boolean isMultiSelect() {
        return false;
    }

    /** The entry at a position, a placeholder while its page loads (when {@code create} is set). */
    public final EpgEvent getEventAt(int position, boolean create) {
        return getItemAt(position, create);
    }

    @Override
    public final boolean bothEventsNull(EpgEvent oldItem, EpgEvent newItem) {
        // Both null counts as the same and one null as different; otherwise both identity and
        // contents must match.
        return areItemsTheSame(oldItem, newItem);
    }

    /** Whether a loaded entry is the same as the one shown before (the row need not be drawn again). */
    public boolean areItemsTheSame(EpgEvent oldItem, EpgEvent newItem) {
        if (oldItem == null || newItem == null) {
            return oldItem == newItem;
        }
        return this.diffCallback.areItemsTheSame(oldItem, newItem) && this.diffCallback.areContentsTheSame(oldItem, newItem);
    }

    // ===== Cursor reading: the selection lists have no cursor =====

    /** The entries come from {@link #loadData}; there is no cursor. */
    @Override
    public final Cursor queryCursor() {
        // Without a cursor, the two cursor readers below must never be reached; they throw.
        return null;
    }

    @Override
    public final ColumnInfo createColumnIndexes(Cursor cursor) {
        throw new UnsupportedOperationException("Selection lists are not read from a cursor");
    }

    @Override
    public final EpgEvent createEvent(Cursor cursor, ColumnInfo columns) {
        throw new UnsupportedOperationException("Selection lists are not read from a cursor");
    }

    /** Empty selection lists show no message. */
    @Override
    public int getEmptyMessageId() {
        // 0 is taken as no message.
        return 0;
    }
}
