package app.decor;

import android.database.Cursor;
import android.view.View;

import app.model2.EpgEvent;
import app.model2.RowHolder;

import java.util.List;

/**
 * What the screens, the detail view and the pagers ask of an event list adapter, whether it is a cursor adapter
 * on a ListView ({@link BaseEventAdapter}) or a paged RecyclerView adapter ({@link BaseEventAdapter2}): the
 * selection and its action mode, walking to the events around one (the detail view's previous/next), reading a
 * cursor row as an event, and the list's cache and loading.
 * The two adapter generations name a few of these differently; those names are kept as default methods that lead
 * to the one the other adapter implements.
 */
public interface EventAdapterBase {

    /** The list view (ListView or RecyclerView) the adapter fills. */
    View getListView();

    /** The key the list's scroll position and cache entries are stored under. */
    String getCacheKey();

    /** Number of events in the list. */
    int getCount();

    /**
     * The single selected event, as opposed to the list of getSelectedEvents.
     */
    EpgEvent getSelectedEvent();

    void setSelectedEvent(EpgEvent event);

    /** The selected events; the single selected event if the multi selection is empty. */
    List<EpgEvent> getSelectedEvents();

    /** Selects or unselects the event of a row, starting or updating the contextual action mode. */
    boolean toggleSelection(View view, EpgEvent event);

    void selectAll();

    void clearSelection();

    /** The event with this id (progress id), with its neighbours set as {@code previous}/{@code next}. */
    EpgEvent getEventById(Integer id);

    /** The event following the one with this id (the detail view's "next"). */
    EpgEvent getEventAt(Integer id);

    /** The event before the one with this id (the detail view's "previous"). */
    EpgEvent getPreviousEvent(Integer id);

    /** The event of the list that starts when the given one starts. */
    EpgEvent findEventByStart(EpgEvent event);

    /** Reads the column indexes of a cursor, for {@link #createEventFromCursor}. */
    RowHolder createCursorInfo(Cursor cursor);

    /** Reads the event of the cursor's current row. */
    EpgEvent createEventFromCursor(Cursor cursor, RowHolder holder);

    /** Reloads the list. */
    void refreshAll(boolean force);

    /** Drops the cached events (of the given page). */
    void resetCache(int page);

    /** Stops a running load and closes the cursor. */
    void stopLoading();

    void closeCursor();

    /** The list shows a changed version of an event (e.g. its timer changed). */
    void notifyEventChanged(EpgEvent event);

    /** Runs the action chosen for a (long) click on a picon of the list. */
    void onPiconClick(String serviceRef, boolean longClick);

    boolean canLoadMore();

    /** A sort order / page of the list was chosen. */
    void onPageChanged(int page);

    void setFilterText(String filterText);

    /** Label of the detail view's "next" link for this list. */
    String getHeaderText();

    /** Label of the detail view's "previous" link for this list. */
    String getEmptyText();

    // ===== Other names the code uses for the same things =====

    /** Name of the adapter, for the log. */
    default String getAdapterName() {
        // The runtime class, so each adapter subclass logs under its own name.
        return getClass().getSimpleName();
    }

    /**
     * The position, state and filter keys below all equal getCacheKey, so they share one stored
     * key.
     */
    default String getPositionKey() {
        return getCacheKey();
    }

    /**
     * Same lookup as getEventById: the event itself, with its neighbours set.
     */
    default EpgEvent getEventByUid(Integer id) {
        return getEventById(id);
    }

    /**
     * Leads to getEventAt, so this returns the event after the one with this id, not that event.
     */
    default EpgEvent getEventByEventId(Integer id) {
        return getEventAt(id);
    }

    default EpgEvent getEventByStartTime(EpgEvent event) {
        return findEventByStart(event);
    }

    default void cancelLoading() {
        stopLoading();
    }

    /**
     * These four are the other adapter's names for createCursorInfo and createEventFromCursor.
     */
    default RowHolder getViewHolderForCursor(Cursor cursor) {
        return createCursorInfo(cursor);
    }

    default EpgEvent createEvent(Cursor cursor, RowHolder holder) {
        return createEventFromCursor(cursor, holder);
    }

    /** Cursor row reading for callers outside the list (e.g. the trash dialog). */
    default RowHolder readHeader(Cursor cursor) {
        return createCursorInfo(cursor);
    }

    /**
     * Typed as Object for outside callers; the value is the EpgEvent that createEventFromCursor
     * returns.
     */
    default Object readRow(Cursor cursor, RowHolder holder) {
        return createEventFromCursor(cursor, holder);
    }

    /** Drops the cached events of a page and loads the shown ones again. */
    default void refreshAt(int page) {
        // The page's cache is dropped before the non-forced reload, so that reload does not see
        // the old events of that page.
        resetCache(page);
        refreshAll(false);
    }

    /**
     * Each page variant from here on does exactly what refreshAt does: drop the page's cache, then
     * reload without force.
     */
    default void refreshCursor(int page) {
        refreshAt(page);
    }

    default void clearCacheEntry(int page) {
        refreshAt(page);
    }

    default void refreshPage(int page) {
        refreshAt(page);
    }

    default void onItemChanged(int page) {
        refreshAt(page);
    }

    default void reload(int page) {
        refreshAt(page);
    }

    /**
     * Removes nothing itself; it only refreshes the page.
     */
    default void removeItem(int page) {
        refreshAt(page);
    }

    /**
     * The previous label comes from getEmptyText and the next label from getHeaderText; the pairs
     * are crossed by name.
     */
    default String getPrevLabel() {
        return getEmptyText();
    }

    default String getNextLabel() {
        return getHeaderText();
    }

    default String getStateKey() {
        return getCacheKey();
    }

    default String getFilterKey() {
        return getCacheKey();
    }

    /** The number of selected events changed. */
    default void onSelectionChanged(int count) {
    }

    /** The list became visible. */
    default void onListShown() {
    }
}
