/*
 * Feeds a RecyclerView with EPG events read one page at a time from a database Cursor, so the
 * whole result is never held in memory. getItemAt looks up a row's page in pageCache. When the
 * page is missing, it starts a PageLoadTask through startLoad and returns a placeholder whose
 * position goes into pendingPositions. The task runs queryPage off the UI thread, then on the UI
 * thread stores the page, sets eventCount from the cursor's row count and issues the matching
 * notify calls. It then clears loadTask and loading, so only one load runs at a time; later
 * requests are folded into the running one or replayed through reloadPage. Clicks drive a single
 * or multiple selection kept in selectedEvent, selectedEvents and selectedViews and shown through
 * a support ActionMode, whose callback resets that state when the bar closes. The remaining
 * helpers bind picons, channel names and the timer, movie and refresh buttons to row views, using
 * settings and theme colors read once in the constructor.
 */
package app.decor;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.alvitra.AlviTraAdapter;
import app.list.ServiceClickListener;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.TaskManager;
import app.tasks.ZapTask;
import app.timer.AutoTimer;

import org.apache.commons.lang3.time.DateUtils;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import app.search.ItemLongClickListener;

/**
 * Base RecyclerView adapter for event lists with pagination, picon loading,
 * action modes (contextual menus), background coloring, and controller integration.
 *
 * @param <V> The ViewHolder type for the list items.
 */
public abstract class BaseEventAdapter2<V extends RecyclerView.ViewHolder> extends ListAdapter<EpgEvent, RecyclerView.ViewHolder> implements BaseListAdapter {

    // ===== Static caches and flags =====
    public static final ThreadPoolExecutor loadExecutor = new ThreadPoolExecutor(1, 100, 1L, TimeUnit.MINUTES,
            new ArrayBlockingQueue<Runnable>(1, true));

    /**
     * Static, so it is shared by every adapter instance: selectAll sets it, and both
     * onDestroyActionMode and clearSelection reset it.
     */
    public static boolean selectionActive = false;

    /**
     * Static: the last row view activated by toggleSelection, shared across instances;
     * onDestroyActionMode deactivates it but does not clear the reference.
     */
    public static View selectedView;

    // ===== UI references (finals) =====
    public final BaseAdapterCallback titleProvider;
    /**
     * Source of getListView and getListId; when it is null, getListId gives -1 and reloadVisible
     * always starts at page 0.
     */
    public final RecyclerView recyclerView;
    /**
     * May be null; the refresh-state calls in this class check it first.
     */
    public final ContentFragment controller;
    /**
     * Context for the preference and theme lookups in the constructor and for EpgController in the
     * binding helpers.
     */
    public final Activity activity;

    // ===== Simple state fields =====
    public EpgEvent selectedEvent = null;

    /**
     * Multi-selection list; getSelectedEvents puts selectedEvent into it when it is empty, so a
     * single selection can also look like a one-element list.
     */
    public final ArrayList<EpgEvent> selectedEvents = new ArrayList<>();

    /**
     * Views whose background was changed for selection; their backgrounds are reset and the list
     * is cleared when the action mode ends or clearSelection runs.
     */
    public final ArrayList<View> selectedViews = new ArrayList<>();

    /**
     * Null while no contextual bar is shown; onDestroyActionMode sets it back to null however the
     * bar was closed.
     */
    public ActionMode actionMode;

    public Calendar calendar = null;

    /**
     * Total row count reported by the last finished load, not the number of cached events;
     * getItemCount returns it, so rows of unloaded pages still exist and get placeholders.
     */
    public int eventCount = 0;

    /**
     * Passed to titleProvider to pick the TextView that shows the empty-list message.
     */
    public final int titleIndex;

    /**
     * Cursor kept between page loads while keepCursorOpen is true; closeCursor, resetCache and
     * stopLoading close it, and queryPage then opens a new one with queryCursor.
     */
    public Cursor cursor;

    /**
     * Set by getItemAt before it starts a load and cleared in onPostExecute; while set, getItemAt
     * starts no further loads.
     */
    public boolean loading;

    /**
     * True from construction until the first load finishes; while true, reloadVisible loads page 0
     * and ignores the scroll position.
     */
    public boolean ready;

    /**
     * The single running load, or null; startLoad creates a new task only when this is null.
     */
    public AsyncTask<?, ?, ?> loadTask;

    /**
     * Part of the CLEAR_LIST_CACHE task key and passed to the detail and single-EPG views.
     */
    public String cacheKey = "";

    /** Loaded pages by page index. */
    public final HashMap<Integer, List<EpgEvent>> pageCache = new HashMap<>();

    /** Positions for which a placeholder was returned while their page was not loaded. */
    public final CopyOnWriteArrayList<Integer> pendingPositions = new CopyOnWriteArrayList();

    /**
     * Screens of 7 inches or more use 40 rows per page, others 30.
     */
    public final boolean tabletLayout;

    /**
     * The "textsize" preference, default 1; getListModeCode and getIconSizeCode map it to their
     * own codes.
     */
    public final int textSize;

    public final int piconLightColor;

    public final int piconDarkColor;

    /**
     * The "picon_background" preference: 1 selects the light color, 2 the dark color and the dark
     * text color, and any other value leaves backgrounds and text colors alone.
     */
    public final int piconBackground;

    public final int actionBarTextColor;

    /**
     * Used for the number label and the name button only when piconBackground is 2.
     */
    public final int piconTextDarkColor;

    public final boolean usePicons;

    public final boolean showMovies;

    /**
     * Read once here, while the picon branch of bindPicon asks EpgController again on each bind;
     * the two can differ if the setting changes after construction.
     */
    public final boolean twoColumns;

    /**
     * Bottom padding under the picon and name button while a number or name label is shown below
     * them.
     */
    public final int bottomPadding;

    /**
     * Added to every width taken from computeWidth when a picon, name button or label is sized.
     */
    public final int iconWidthExtra;

    // ===== Nested classes =====
    public static final class PageResult {
        /**
         * Events of one page in cursor order; flagged rows are included.
         */
        public ArrayList events;
        /**
         * Row count of the whole query, not of this page; it becomes eventCount.
         */
        public int totalCount;
        /**
         * Page index the events belong to; on a failed query it is 0.
         */
        public int page;
    }

    /** Loads one page of events in the background and merges it into the page cache. */
    public static final class PageLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Always set by doInBackground, to an empty result if the query threw, so onPostExecute
         * can read it without a null check.
         */
        public PageResult result;
        /**
         * Set only during the forced-refresh wait. startLoad clears it to end the wait early, and
         * reads it to decide whether a request needs a later reload.
         */
        public boolean keepWaiting = false;
        /** Page asked for after this load had read its own (-1: none): it is loaded when this one is done. */
        public int reloadPage = -1;
        public final BaseEventAdapter2<?> adapter;
        public final int pageIndex;
        public final int pageSize;
        public final ServiceBouquet bouquet;
        public final ServiceEntry service;
        /**
         * Only on an AlviTraAdapter does a forced refresh add the wait below; everywhere else it
         * is passed on without effect.
         */
        public final boolean forceRefresh;

        public PageLoadTask(BaseEventAdapter2<?> adapter, int pageIndex, int pageSize, ServiceBouquet bouquet, ServiceEntry service, boolean forceRefresh) {
            this.adapter = adapter;
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
            this.bouquet = bouquet;
            this.service = service;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Adds a wait before the query, which a new load request can cut short, so the query
            // reads data that arrived in the meantime.
            if (this.forceRefresh && this.adapter instanceof AlviTraAdapter) {
                try {
                    keepWaiting = true;
                    AlviTraAdapter alviTraAdapter = (AlviTraAdapter) this.adapter;
                    alviTraAdapter.getCacheKey();
                    alviTraAdapter.getListId();

                    // Wait up to 500 ms unless a new load request clears the flag
                    int c = 5;
                    // At most five sleeps of 100 ms, about 500 ms; the loop stops as soon as
                    // startLoad clears keepWaiting from the UI thread.
                    while (c > 0 && keepWaiting) {
                        Thread.sleep(100);
                        c--;
                    }

                } catch (InterruptedException ignored) {
                }

                // Runs after the wait whether it ended normally or by interruption, for example
                // when stopLoading cancels the task with interruption.
                AlviTraAdapter alviTraAdapter = (AlviTraAdapter) this.adapter;
                alviTraAdapter.getCacheKey();
                alviTraAdapter.getListId();

                // From here on a startLoad call can no longer be absorbed by the wait, so
                // startLoad records it in reloadPage instead.
                keepWaiting = false;
            }

            try {
                // Runs on the executor thread and may reuse or replace the adapter's shared
                // cursor.
                result = adapter.queryPage(this.pageIndex, pageSize, this.bouquet, this.service);
            } catch (Exception e) {
                EpgController.logException("Error in doInBackground ", e);

                // A failed query becomes an empty page 0 with total 0, so onPostExecute sets
                // eventCount to 0 and shows the empty message.
                result = new PageResult();
                result.page = 0;
                result.totalCount = 0;
                result.events = new ArrayList();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void p) {
            // After the first load, reloadVisible uses the first visible position instead of page
            // 0.
            this.adapter.ready = false;

            // Snapshot old page for diffing
            List<EpgEvent> oldPage = (List<EpgEvent>) this.adapter.pageCache.get(result.page);
            // The previous version of this page is read before put replaces it, so the two can be
            // compared.
            ArrayList<EpgEvent> newPage = result.events;

            ArrayList<Integer> changedIndices = null;
            // Only a page that was cached before and arrived again gets per-row comparison; a
            // first load is handled by the range or full refresh below.
            if (oldPage != null && newPage != null) {
                changedIndices = new ArrayList<>();
                for (int i = 0; i < oldPage.size(); i++) {
                    // With the base bothEventsNull every index where either event is non-null, or
                    // that lies past the new page's end, counts as changed. Example: two full
                    // pages of 30 give 30 changed indices; subclasses can override bothEventsNull
                    // to compare contents.
                    if (newPage.size() <= i ||
                            !this.adapter.bothEventsNull(oldPage.get(i), newPage.get(i))) {
                        changedIndices.add(i);
                    }
                }
            }

            // Stores or replaces the page without evicting others; eviction happens only in
            // getItemAt.
            this.adapter.pageCache.put(result.page, result.events);

            this.adapter.getListId();

            // A changed total, a first load of this page or a change in page length shifts rows,
            // so per-row notifications would not be enough.
            if (this.adapter.eventCount != result.totalCount ||
                    (oldPage == null && newPage != null) ||
                    (oldPage != null && newPage != null && oldPage.size() != newPage.size())) {
                int oldCount = this.adapter.eventCount;
                int newTotal = result.totalCount;
                this.adapter.eventCount = newTotal;
                // A different total changes the positions of later rows, so everything is rebound.
                if (oldCount != newTotal) {
                    // Only call notifyDataSetChanged if the total count actually changed
                    this.adapter.notifyDataSetChanged();
                } else {
                    // Same total: refresh only the range of this page
                    int removeOffset = result.page * this.adapter.getPageSize();

                    // The last page may be short. Example: eventCount 75 with page size 30 gives 3
                    // pages; page 2 starts at 60 and covers 75 - 60 = 15 rows.
                    if (result.page == this.adapter.getPageCount() - 1) {
                        this.adapter.notifyItemRangeChanged(removeOffset, this.adapter.eventCount -
                                ((this.adapter.getPageCount() - 1) * this.adapter.getPageSize()));
                    } else {
                        // A middle page whose length changed while the total stayed the same is
                        // redrawn over its whole range.
                        this.adapter.notifyItemRangeChanged(removeOffset, this.adapter.getPageSize());
                    }
                }
            } else {
                // Refresh positions that got a placeholder while the page was loading
                for (Integer pos : adapter.pendingPositions) {
                    // Positions that got a placeholder, possibly from other pages, are redrawn so
                    // they bind the real event if their page is cached now.
                    this.adapter.notifyItemChanged(pos);
                }

                // Notify only the changed indices of this page
                if (changedIndices != null && changedIndices.size() > 0) {
                    // Converts page-local indices to list positions. Example: page 1, size 30,
                    // local index 4 gives position 34; positions already notified above are
                    // skipped.
                    for (int localIdx : changedIndices) {
                        int globalIdx = (result.page * adapter.getPageSize()) + localIdx;
                        if (!adapter.pendingPositions.contains(globalIdx)) {
                            this.adapter.notifyItemChanged(globalIdx);
                        }
                    }
                    changedIndices.clear();
                }
            }
            // Cleared on every path; after notifyDataSetChanged or a range change these rows are
            // redrawn anyway.
            this.adapter.pendingPositions.clear();

            // Subclass hook called after the cache, count and notifications are updated.
            this.adapter.onPageLoaded(result.totalCount, result.events);

            if (this.adapter.getTitleView() != null) {
                // The empty message shows only when there are no rows and a message id is set; in
                // every other case the title view is hidden. An empty list also runs
                // CLEAR_LIST_CACHE under the key cacheKey + "_" + list id.
                if (this.adapter.eventCount == 0 && this.adapter.getEmptyMessageId() != 0) {
                    this.adapter.getTitleView().setText(this.adapter.getEmptyMessageId());
                    this.adapter.getTitleView().setVisibility(View.VISIBLE);
                    EpgController.getInstance().runTask(this.adapter.cacheKey + "_" + this.adapter.getListId(), "CLEAR_LIST_CACHE");
                } else {
                    this.adapter.getTitleView().setVisibility(View.GONE);
                }
            }

            // Cleared before the reload below, so startLoad creates a new task instead of
            // forwarding the request to this finished one.
            this.adapter.loadTask = null;
            this.adapter.loading = false;

            if (this.adapter.controller != null) this.adapter.controller.updateRefreshForView(this.adapter.getListView());
            // A request that came in after this task had read its data is replayed now, without
            // forceRefresh.
            if (this.reloadPage >= 0) {
                this.adapter.startLoad(this.bouquet, this.service, false, this.reloadPage);
            }
        }
    }

    /**
     * Settings and theme colors are read once here into final fields, so later preference changes
     * are not seen by this instance.
     */
    public BaseEventAdapter2(Activity activity, ContentFragment controller, RecyclerView recyclerView, DiffUtil.ItemCallback<EpgEvent> diffCallback, BaseAdapterCallback titleProvider, int titleIndex) {
        super(diffCallback);
        this.activity = activity;
        this.controller = controller;
        this.recyclerView = recyclerView;
        this.titleProvider = titleProvider;
        this.titleIndex = titleIndex;
        this.usePicons = PreferencesManager.getInstance().getBoolean2("check_usepicons", true);
        this.showMovies = PreferencesManager.init(this.activity).getBoolean2("check_show_movie", true);
        this.piconBackground = PreferencesManager.init(this.activity).getInteger(0, "picon_background");
        this.piconLightColor = EpgController.getOrCreateInstance(this.activity).getThemeColorAttr(R.attr.colorPiconBackgroundLight);
        this.piconDarkColor = EpgController.getOrCreateInstance(this.activity).getThemeColorAttr(R.attr.colorPiconBackgroundDark);
        this.twoColumns = EpgController.getOrCreateInstance(this.activity).isPiconWidthLarge();
        this.actionBarTextColor = EpgController.getOrCreateInstance(this.activity).getThemeColorAttr(R.attr.colorActionbarText);
        this.piconTextDarkColor = EpgController.getOrCreateInstance(this.activity).getThemeColorAttr(R.attr.color_picon_text_dark);
        this.textSize = PreferencesManager.init(this.activity).getInteger(1, "textsize");
        this.iconWidthExtra = EpgController.dp(20);
        EpgController.getInstance();
        // Decides the page size through tabletLayout: 40 rows from 7 inches up, 30 below.
        this.tabletLayout = EpgController.getScreenSizeInch(activity) >= 7.0;
        this.bottomPadding = EpgController.dp(10);
        // Makes the first reloadVisible load page 0 whatever the scroll state.
        this.ready = true;
    }

    /**
     * Placeholder returned by getItemAt for rows whose page is not cached; subclasses can override
     * it to return their own event type.
     */
    @NonNull
    public EpgEvent createEmptyEvent() {
        return new EpgEvent();
    }

    // ===== State getters / setters =====
    @Override
    public final EpgEvent getSelectedEvent() {
        return this.selectedEvent;
    }

    @Override
    public final void setSelectedEvent(EpgEvent event) {
        this.selectedEvent = event;
    }

    @Override
    public final String getCacheKey() {
        return this.cacheKey;
    }

    // ===== EventAdapterBase providers =====
    public ServiceBouquet getDefaultBouquet() {
        // Default scope passed by getItemAt to startLoad; the base queryPage ignores both bouquet
        // and service.
        return null;
    }

    public ServiceEntry getDefaultService() {
        return null;
    }

    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public void onPageChanged(int page) {
    }

    @Override
    public void setFilterText(String filterText) {
    }

    @Override
    public String getHeaderText() {
        return "";
    }

    @Override
    public String getEmptyText() {
        return "";
    }

    // ===== Paging helpers =====
    public int getPageSize() {
        // Must stay constant while pages are cached, because page keys and all position maths use
        // it.
        return this.tabletLayout ? 40 : 30;
    }

    @Override
    public final int getCount() {
        return this.eventCount;
    }

    /**
     * Rounds up. Example: 75 events with page size 30 give 2.5, so 3 pages; 0 events give 0 pages.
     */
    public final int getPageCount() {
        double eventCount = this.eventCount;
        double pageSize = getPageSize();
        Double.isNaN(eventCount);
        Double.isNaN(pageSize);
        return (int) Math.ceil(eventCount / pageSize);
    }

    // ===== Abstract hooks =====
    public abstract Cursor queryCursor();

    /** Reads one page of events from the cursor; flagged rows pass their name on as language of the next event. */
    public PageResult queryPage(int page, int pageSize, ServiceBouquet bouquet, ServiceEntry service) {
        // Runs on the load executor thread, not on the UI thread.
        PageResult result = new PageResult();
        getListId();

        ArrayList<EpgEvent> events = new ArrayList<>();
        // Reuses the cursor kept from the previous page; only a missing or closed one triggers a
        // new query.
        Cursor cursor = this.cursor;
        if (cursor == null || cursor.isClosed()) {
            cursor = queryCursor();

        }

        try {
            // The total counts every row of the query, so it is the same for each page of one
            // cursor.
            result.totalCount = cursor.getCount();
            ColumnInfo ci = createColumnIndexes(cursor);

            // moveToFirst followed by a relative move reaches the page start. Example: page 2 with
            // size 30 moves 60 rows ahead to row 60; past the end the cursor is after the last row
            // and the page stays empty.
            cursor.moveToFirst();

            if (page > 0) {
                cursor.move(pageSize * page);
            }

            ArrayList flaggedRefs = new ArrayList();
            // A flagged row's name is held here until the next non-flagged row takes it as its
            // language. It is local to this call, so a flagged row that ends the page passes
            // nothing to the next page.
            String nextLang = null;
            // Flagged rows count toward pageSize, since they are added to the page as well.
            while (!cursor.isAfterLast() && events.size() < pageSize) {
                EpgEvent event = createEvent(cursor, ci);


                // Of two flagged rows in a row, only the later name reaches the following event.
                if (event.isFlagged()) {
                    nextLang = event.getName();
                } else {
                    if (nextLang != null) {
                        event.language = nextLang;
                        nextLang = null;
                    }

                    if (!flaggedRefs.contains(event.getReference()))
                        flaggedRefs.add(event.getReference());
                }

                events.add(event);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Rows read before the failure are still returned; totalCount keeps whatever was set
            // before the exception.
            EpgController.logException("Exception in getPagedItemsFromCursor", e);
        } finally {
            // By default the cursor stays open for the next page; subclasses that return false
            // from keepCursorOpen get a new query for every page.
            if (keepCursorOpen()) {
                this.cursor = cursor;
            } else {
                cursor.close();
                this.cursor = null;
            }
        }

        result.events = events;
        result.page = page;

        return result;
    }

    public boolean keepCursorOpen() {
        return true;
    }

    /**
     * Builds an event from the cursor's current row, using the column positions from
     * createColumnIndexes.
     */
    public abstract EpgEvent createEvent(Cursor cursor, ColumnInfo ci);


    /**
     * Resource id of the message shown when the list is empty; 0 means the title view is hidden
     * instead.
     */
    public abstract int getEmptyMessageId();

    /**
     * True selects multiple selection with a counter in the bar; false gives one selected event
     * with a contextual bar per tap.
     */
    public abstract boolean isSelectionMode();

    // ===== RecyclerView.Adapter core overrides =====
    @Override
    public final int getItemCount() {
        // The row count comes from eventCount, not from the list held by ListAdapter, so rows of
        // unloaded pages exist and ask getItemAt for placeholders.
        return this.eventCount;
    }

    @Override
    public final long getItemId(int position) {
        // Any exception from the superclass is logged and the row gets id 0.
        try {
            return super.getItemId(position);
        } catch (Exception e) {
            EpgController.logException("Cursoradapter getItemId() " + getClass().toString(), e);
            return 0L;
        }
    }

    /**
     * Returns the event at a position, loading the page or a neighbouring page if needed
     * and evicting pages more than two pages away.
     */
    public final EpgEvent getItemAt(int position, boolean create) {
        // Pages are consecutive blocks of getPageSize rows. Example: size 30, position 65 is on
        // page 2.
        int page = position / getPageSize();

        // Half a page before and after the position decides which neighbour page to prefetch.
        // Example: size 30 and position 50 give prev 35/30 = 1 and next 65/30 = 2, so page 2 is
        // loaded early. Because Java integer division truncates toward zero, positions below 15
        // give prev 0.
        int prevPage = (position - getPageSize() / 2) / getPageSize();
        int nextPage = (position + getPageSize() / 2) / getPageSize();

        // At most one load starts per call, tried in order: the missing current page, then the
        // next, then the previous; the loading flag blocks further calls until onPostExecute
        // clears it.
        if (!this.pageCache.containsKey(page) && !this.loading) {
            this.loading = true;
            startLoad(getDefaultBouquet(), getDefaultService(), false, page);
        } else if ((nextPage != page && !this.loading && !this.pageCache.containsKey(nextPage) && nextPage < getPageCount())) {
            this.loading = true;
            startLoad(getDefaultBouquet(), getDefaultService(), false, nextPage);
        } else if ((prevPage != page && !this.loading && !this.pageCache.containsKey(prevPage) && prevPage >= 0)) {
            this.loading = true;
            startLoad(getDefaultBouquet(), getDefaultService(), false, prevPage);
        }

        List<EpgEvent> pageItems = this.pageCache.get(page);
        ArrayList<Integer> unloadPages = new ArrayList<>();

        for (Integer pageKey : this.pageCache.keySet()) {
            // Keeps the pages from page - 2 to page + 2, so at most five pages stay cached.
            // Example: page 5 keeps pages 3 through 7. pageItems was read before, so eviction does
            // not affect this call's result.
            if (!(pageKey.equals(page - 1) || pageKey.equals(page) || pageKey.equals(page + 1) || pageKey.equals(page - 2) || pageKey.equals(page + 2))) {
                unloadPages.add(pageKey);
            }
        }

        for (Integer pageKey2 : unloadPages) {
            this.pageCache.remove(pageKey2);
        }


        // Offset inside the page. Example: size 30, position 65 gives page 2 and index 65 - 60 =
        // 5.
        int page4 = position / getPageSize();
        int cacheIndex = position - (getPageSize() * page4);

        EpgEvent eventByPosition = null;
        // A missing page, a short page or a negative position falls through. Example: position -1
        // gives page 0, since -1/30 truncates to 0, and index -1, which fails the index >= 0
        // check.
        if (pageItems != null && pageItems.size() > cacheIndex && cacheIndex >= 0) {
            eventByPosition = pageItems.get(cacheIndex);
        } else if (create && position < this.eventCount) {
            // Page not loaded yet: return a placeholder and remember the position for a later refresh
            getListId();
            eventByPosition = createEmptyEvent();
            eventByPosition.hasImage = true;
            // Remembered so onPostExecute can redraw this row once a page has loaded.
            this.pendingPositions.add(position);
        }
        return eventByPosition;
    }

    // ===== Selection / action mode =====
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Menu clicks go to the main activity's options handler; a missing activity or any
            // exception reports the click as not handled.
            try {
                MainActivity mainActivity = (MainActivity) ContentFragment.mainActivity;
                if (mainActivity != null) {
                    return mainActivity.onOptionsItemSelected(item);
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Subclasses choose the bar's menu by overriding getActionMenuId.
            int actionMenuId = getActionMenuId();
            inflater.inflate(actionMenuId, menu);
            return true;
        }

        // Runs whenever the bar closes, whether by finish() or by the user, and resets all
        // selection state.
        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            if (selectedView != null) {
                selectedView.setActivated(false);
            }
            if (isSelectionMode()) {
                // Each remembered view gets the drawable for selectedEvent, not for the event of
                // its own row.
                for (View view : selectedViews) {
                    view.setActivated(false);
                    view.setBackgroundDrawable(getSelectionDrawable(selectedEvent));
                }
                selectedViews.clear();
            }
            selectedEvents.clear();
            selectedEvent = null;

            if (controller != null) {
                // Refresh is switched back on first; updateRefreshForView then decides for the
                // list, and without a list view it stays off.
                controller.setRefreshEnabled(true);
                if (getListView() != null) {
                    controller.updateRefreshForView(getListView());
                } else {
                    controller.setRefreshEnabled(false);
                }
            }
            if (selectionActive) {
                selectionActive = false;
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MainActivity mainActivity = (MainActivity) ContentFragment.mainActivity;
            // The title shows the selection count only in selection mode.
            if (mainActivity != null && isSelectionMode()) {
                mode.setTitle((selectedEvents.size() + " ") + mainActivity.getResources().getString(R.string.selected));
            }
            // Returning false tells ActionMode the menu was not changed here.
            return false;
        }
    };

    /**
     * Selects every row of a fresh query, not only cached pages, and includes flagged rows.
     */
    @Override
    public final void selectAll() {
        if (isSelectionMode()) {
            // Pull-to-refresh is switched off while everything is selected; onDestroyActionMode
            // and clearSelection switch it back.
            selectionActive = true;
            if (this.controller != null) this.controller.setRefreshEnabled(false);
            Cursor cursor = queryCursor();
            cursor.moveToFirst();
            selectedEvents.clear();
            EpgEvent lastEvent = null;
            while (!cursor.isAfterLast()) {
                // Column indexes are computed again for each row; lastEvent is left null when the
                // query has no rows.
                lastEvent = createEvent(cursor, createColumnIndexes(cursor));
                selectedEvents.add(lastEvent);
                cursor.moveToNext();
            }
            // Starts a bar only when none is showing, and only when the main activity is a
            // MainActivity.
            if (actionMode == null) {

                if (ContentFragment.mainActivity instanceof MainActivity) {
                    actionMode = ((MainActivity) ContentFragment.mainActivity).startSupportActionMode(actionModeCallback);
                }
            }
            actionMode.setTitle((selectedEvents.size() + " ") + ContentFragment.mainActivity.getResources().getString(R.string.selected));
            BaseEventAdapter.updateMenuVisibility(this, lastEvent, actionMode != null ? actionMode.getMenu() : null, this.activity, selectedEvents);
            // Clearing the recycled view pool makes later rows be created anew instead of taken
            // from the pool.
            this.recyclerView.getRecycledViewPool().clear();
        }
    }

    /**
     * Ending the bar runs onDestroyActionMode; the resets below also cover the case where no bar
     * was showing.
     */
    @Override
    public final void clearSelection() {
        if (actionMode != null) {
            actionMode.finish();
        }
        selectedEvent = null;
        selectedEvents.clear();
        // Unlike onDestroyActionMode, this removes selection backgrounds entirely instead of using
        // getSelectionDrawable.
        if (isSelectionMode()) {
            for (View view : selectedViews) {
                view.setBackgroundDrawable(null);
            }
        }
        selectedViews.clear();

        if (this.controller != null) {
            if (getListView() != null) {
                this.controller.updateRefreshForView(getListView());
            } else {
                this.controller.setRefreshEnabled(false);
            }
        }
        if (selectionActive) {
            selectionActive = false;
        }
    }


    // ===== Background drawable for selection states =====
    public Drawable getSelectionDrawable(EpgEvent event) {
        // Default background for unselected rows; null removes the background, and subclasses
        // return their own.
        return null;
    }

    /**
     * Highlights a row when it is selected and otherwise applies getSelectionDrawable.
     */
    public final void updateRowBackground(View view, EpgEvent event) {
        if (isSelectionMode()) {
            boolean selected = false;
            // Matching uses matches(), so a reloaded copy of a selected event is still shown as
            // selected; getSelectedEvents may add selectedEvent to the list here.
            for (EpgEvent selectedItem : getSelectedEvents()) {
                if (selectedItem.matches(event)) {
                    selected = true;
                }
            }
            if (selected) {
                view.setBackgroundDrawable(ContentFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
            } else {
                view.setBackgroundDrawable(getSelectionDrawable(event));
            }
        } else if (event.equals(this.selectedEvent)) {
            view.setBackgroundDrawable(ContentFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
        } else {
            view.setBackgroundDrawable(getSelectionDrawable(event));
        }
    }

    // ===== View click handlers & helpers =====
    public final void setClickListeners(final View view, final EpgEvent event, final boolean selectOnClick) {
        // With selectOnClick every tap toggles. Otherwise a tap opens details while nothing is
        // selected and toggles once there is a selection; long clicks go to ItemLongClickListener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                if (selectOnClick) {
                    toggleSelection(view, event);
                } else {
                    EpgController.log("Clicked on event " + (event != null ? event.getTitle() : "null"), false, false, false);
                    if (selectedEvents.size() == 0) {
                        openEventDetails(event);
                    } else {
                        toggleSelection(view, event);
                    }
                }
            }
        });
        view.setOnLongClickListener(new ItemLongClickListener(this, event));
    }

    public final void bindClickListeners(View view, EpgEvent event, boolean selectOnClick) {
        setClickListeners(view, event, selectOnClick);
    }

    public final void updateSelectionBackground(View view, EpgEvent event) {
        updateRowBackground(view, event);
    }

    /**
     * Returns true on every path.
     */
    public boolean toggleSelection(View view, EpgEvent event) {
        // Pull-to-refresh is switched off while a selection exists; clearSelection and
        // onDestroyActionMode restore it.
        if (this.controller != null) this.controller.setRefreshEnabled(false);
        if (isSelectionMode()) {
            // EVENT_SELECTED runs on every toggle, including when an event is deselected.
            EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(event, "EVENT_SELECTED");
            // Finds an existing entry with matches(), so a placeholder-replaced or reloaded copy
            // of a selected event is recognized.
            Iterator it = getSelectedEvents().iterator();
            EpgEvent selectedEvent = null;
            while (it.hasNext()) {
                EpgEvent event2 = (EpgEvent) it.next();
                if (event2.matches(event)) {
                    selectedEvent = event2;
                    break;
                }
            }

            // Not yet selected: the event becomes the primary selection, its view is highlighted
            // and remembered, and a bar starts if none is showing.
            if (selectedEvent == null) {
                this.selectedEvent = event;
                selectedEvents.add(event);
                event.getTitle();
                view.getId();
                BaseEventAdapter2.this.toString();
                view.setBackgroundDrawable(ContentFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
                selectedView = view;
                selectedViews.add(view);
                if (actionMode == null) {
                    if (ContentFragment.mainActivity instanceof MainActivity) {
                        actionMode = ((MainActivity) ContentFragment.mainActivity).startSupportActionMode(actionModeCallback);
                    }
                }
            } else {
                // Removes the stored entry that matched, which need not be the same object as the
                // tapped event.
                selectedEvents.remove(selectedEvents.indexOf(selectedEvent));
                view.setBackgroundDrawable(getSelectionDrawable(event));
                // Deselecting the last event ends the bar and returns before the title is updated.
                if (selectedEvents.size() == 0) {
                    if (actionMode != null) actionMode.finish();
                    actionMode = null;
                    return true;
                }
                // The first remaining entry becomes the primary selection.
                this.selectedEvent = (EpgEvent) selectedEvents.get(0);
            }
            actionMode.setTitle((selectedEvents.size() + " ") + ContentFragment.mainActivity.getResources().getString(R.string.selected));
            BaseEventAdapter.updateMenuVisibility(this, event, actionMode != null ? actionMode.getMenu() : null, this.activity, selectedEvents);
        } else {
            // Single mode: any open bar is ended first, so each tap starts a fresh bar for the
            // tapped event.
            if (actionMode != null) actionMode.finish();
            this.selectedEvent = event;
            EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(event, "EVENT_SELECTED");
            EpgController.log("Showing contextual actionbar for event: " + event.getTitle() + " and view " + view.getId() + " and list " + BaseEventAdapter2.this.toString(), false, false, false);
            view.setBackgroundDrawable(ContentFragment.mainActivity.getResources().getDrawable(R.drawable.list_activated_holo));
            view.setActivated(true);
            selectedView = view;
            selectedViews.add(view);

            // actionMode stays null when the main activity is not a MainActivity.
            if (ContentFragment.mainActivity instanceof MainActivity) {
                actionMode = ((MainActivity) ContentFragment.mainActivity).startSupportActionMode(actionModeCallback);
            }
            BaseEventAdapter.updateMenuVisibility(this, event, actionMode != null ? actionMode.getMenu() : null, this.activity, selectedEvents);
        }
        return true;
    }

    @Override
    public View getListView() {
        return this.recyclerView;
    }

    /**
     * Null when no provider was given, in which case onPostExecute skips the empty-message
     * handling.
     */
    public final TextView getTitleView() {
        if (this.titleProvider != null) {
            return this.titleProvider.getTitleTextView(this.titleIndex);
        }
        return null;
    }

    /**
     * -1 without a RecyclerView; the id forms part of the CLEAR_LIST_CACHE key.
     */
    public final int getListId() {
        if (this.recyclerView != null) {
            return this.recyclerView.getId();
        }
        return -1;
    }

    /**
     * Subclasses can override this to open something else on a plain tap.
     */
    public void openEventDetails(EpgEvent event) {
        this.controller.showDetailEpgView(ContentFragment.mainActivity, event, getListView(), this.cacheKey, false, false);
    }

    /** Runs the action configured for a short or long click on a picon. */
    public final void onPiconClick(String serviceRef, boolean longClick) {
        // Actions come from the preferences: "1" opens the single EPG view, "2" zaps and "3"
        // starts a stream. Short clicks default to "1", long clicks to "2", and other values do
        // nothing.
        String action;
        if (longClick) {
            action = PreferencesManager.init(ContentFragment.mainActivity).getString2("picon_long_click", "2");
        } else {
            action = PreferencesManager.init(ContentFragment.mainActivity).getString2("picon_short_click", "1");
        }
        ServiceBouquet bouquet = null;
        if ("1".equals(action)) {
            ServiceEntry service = EpgController.getOrCreateInstance(this.activity).findServiceByName(null, serviceRef);
            if (service != null) {
                if (this.controller != null) {
                    bouquet = this.controller.getBouquet();
                }
                // Prefers the controller's current bouquet when it holds the service, otherwise
                // the bouquet found for the service.
                ServiceBouquet targetBouquet = bouquet != null && bouquet.containsService(service)
                        ? bouquet : EpgController.getOrCreateInstance(this.activity).findBouquetOfService(service);
                if (this.controller != null) {
                    this.controller.showSingleEpgView(ContentFragment.mainActivity, targetBouquet, service, getListView(), this.cacheKey);
                }
            }
        } else if ("2".equals(action)) {
            ServiceEntry service = EpgController.getOrCreateInstance(this.activity).findServiceByName(null, serviceRef);
            if (service != null) {
                // The zap runs as a queued task named after the service.
                TaskManager.getInstance(ContentFragment.mainActivity)
                        .addTask(new ZapTask(new StringBuilder("Zap to ").append(service.name).toString(), 2, service, true));
            }
        } else if ("3".equals(action)) {
            ServiceEntry service = EpgController.getOrCreateInstance(this.activity).findServiceByName(null, serviceRef);
            if (service != null) {
                EpgController.getOrCreateInstance(ContentFragment.mainActivity).startStream(service, ContentFragment.mainActivity);
            }
        }
    }

    /**
     * The count argument is ignored. The cached pages are dropped and the kept cursor is closed,
     * so the next getItemAt loads again from a new query; eventCount stays until that load ends.
     */
    @Override
    public final void resetCache(int count) {
        getListId();
        pageCache.clear();
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
            getListId();
        }
    }

    // ===== Colors / backgrounds =====
    public final void applyBackgroundColor(LinearLayout layout) {
        // Mode 1 gives the light color and mode 2 the dark one; any other mode leaves the layout's
        // background as it is.
        if (layout != null) {
            int bgMode = this.piconBackground;
            if (bgMode == 1) {
                layout.setBackgroundColor(this.piconBackground == 1 ? this.piconLightColor : this.piconBackground == 2 ? this.piconDarkColor : 0);
            } else if (bgMode == 2) {
                layout.setBackgroundColor(this.piconBackground == 1 ? this.piconLightColor : this.piconBackground == 2 ? this.piconDarkColor : 0);
            }
        }
    }

    public final int nullToZero(Integer arg) {
        return arg == null ? 0 : arg;
    }

    // ===== Caching and queries =====
    @Override
    public final EpgEvent getEventAt(Integer progressId) {
        // Returns the first non-flagged event after the given one, with its neighbours filled in,
        // not the event with that id itself.
        return getNextEvent(progressId, true);
    }

    /** Finds the closest non-flagged event before the given one among loaded pages. */
    public final EpgEvent getPreviousEvent(Integer progressId, boolean resolve) {
        // Walks backwards from the event's position and skips flagged rows.
        int index = indexOfEvent(progressId);
        if (index != -1) {
            // Uses create = false, so a row on an unloaded page gives null and ends the search;
            // the call can still start a load and evict distant pages.
            EpgEvent prevEvent = getItemAt(index - 1, false);
            while (prevEvent != null && prevEvent.isFlagged()) {
                index--;
                prevEvent = getItemAt(index - 1, false);

            }

            // Only the outer call links neighbours; the inner calls pass false, so the linking
            // stops after one level.
            if (prevEvent != null && resolve) {
                prevEvent.next = getPreviousEvent(prevEvent.progress, false);
                prevEvent.previous = getNextEvent(prevEvent.progress, false);
            }

            return prevEvent;
        }
        return null;
    }

    /** Finds the closest non-flagged event after the given one among loaded pages. */
    public final EpgEvent getNextEvent(Integer progressId, boolean resolve) {
        // Same walk as getPreviousEvent, but forwards; past the last cached row the result is
        // null.
        int index = indexOfEvent(progressId);
        if (index != -1) {
            EpgEvent nextEvent = getItemAt(index + 1, false);
            while (nextEvent != null && nextEvent.isFlagged()) {
                index++;
                nextEvent = getItemAt(index + 1, false);
            }

            if (nextEvent != null && resolve) {
                nextEvent.next = getPreviousEvent(nextEvent.progress, false);
                nextEvent.previous = getNextEvent(nextEvent.progress, false);
            }

            return nextEvent;
        }
        return null;
    }

    /** Returns the list position of the event, counting unloaded pages as full pages, or -1. */
    public final int indexOfEvent(Integer progressId) {
        // Counts positions page by page. An uncached page counts as a full page. Example: page 0
        // uncached and the match third on page 1 gives 30 + 2 = 32.
        int hash = 0;
        int count = getPageCount();

        for (int i = 0; i < count; i++) {
            List<EpgEvent> pageItems = this.pageCache.get(i);
            if (pageItems != null) {
                for (EpgEvent event : pageItems) {
                    // A null id never matches, because equals(null) is false, so the result is -1.
                    if (event.progress != null && event.progress.equals(progressId)) {
                        return hash;
                    } else {
                        hash++;
                    }
                }
            } else {
                hash = hash + getPageSize();
            }
        }

        return -1;
    }

    @Override
    public final EpgEvent getEventById(Integer progressId) {
        // Searches only cached pages; events on unloaded pages are not found.
        int count = getPageCount();

        for (int i = 0; i < count; i++) {
            List<EpgEvent> pageItems = this.pageCache.get(i);
            if (pageItems != null) {
                for (EpgEvent event : pageItems) {
                    if (event.progress != null && event.progress.equals(progressId)) {
                        // The neighbour lookups here do not resolve further links.
                        event.previous = getNextEvent(progressId, false);
                        event.next = getPreviousEvent(progressId, false);
                        return event;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Scans a fresh query rather than the cache and returns a new event object for the first row
     * whose start time equals the given event's start.
     */
    @Override
    public final EpgEvent findEventByStart(EpgEvent param) {
        EpgEvent eventFound = null;
        Cursor cursor = queryCursor();
        try {
            try {
                cursor.moveToFirst();
                // Throws when the query has no "start" column; the cursor is still closed by the
                // finally block.
                int int_startDate = cursor.getColumnIndexOrThrow("start");
                while (true) {
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    // A null or empty start string throws ParseException, which ends the scan
                    // without a result.
                    Date startDate = parseStartDate(cursor.getString(int_startDate));
                    if (startDate != null) {
                        if (startDate.getTime() == param.getStartMillis()) {
                            eventFound = createEvent(cursor, createColumnIndexes(cursor));
                            // Its neighbours are resolved through the cached pages, so they can be
                            // null when those pages are not loaded.
                            eventFound.previous = getNextEvent(eventFound.progress, true);
                            eventFound.next = getPreviousEvent(eventFound.progress, true);
                            break;
                        }
                    }
                    cursor.moveToNext();
                }

            } catch (ParseException e) {
                // An unparsable start date ends the search without a result
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventFound;
    }

    /**
     * Column positions computed once per cursor and handed to createEvent.
     */
    public abstract ColumnInfo createColumnIndexes(Cursor cursor);

    // ===== IDs for menus, resources =====
    public int getActionMenuId() {
        // Subclasses override this to give the contextual bar another menu.
        return R.menu.menu_actionbar_baseepg;
    }


    // ===== Selected events =====
    @Override
    public final List<EpgEvent> getSelectedEvents() {
        // Puts the single selection into the list on read, so callers that later read
        // selectedEvents directly see it too.
        if (this.selectedEvents.size() == 0 && this.selectedEvent != null) {
            this.selectedEvents.add(this.selectedEvent);
        }
        return this.selectedEvents;
    }


    /**
     * Called on the UI thread after each page is stored and the notifications are sent.
     */
    public void onPageLoaded(int totalCount, List<EpgEvent> pageItems) {
    }

    // ===== Refresh =====
    @Override
    public final void refreshAll(boolean forceRefresh) {
        // Reloads with no bouquet or service and keeps the scroll position once the first load has
        // finished.
        reloadVisible(null, null, forceRefresh);
    }


    public final void reloadVisible(ServiceBouquet serviceBouquet, ServiceEntry serviceEntry, boolean forceRefresh) {
        // Page 0 is used before the first load finishes or when there is no layout manager;
        // otherwise the layout manager must be a StatefulLayoutManager. Example: first visible row
        // 95 with size 30 gives page 3.
        int firstVisible = (this.recyclerView == null || this.recyclerView.getLayoutManager() == null || this.ready) ? 0 : ((StatefulLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int page = firstVisible / getPageSize();
        startLoad(serviceBouquet, serviceEntry, forceRefresh, page);
    }

    /** Starts loading a page unless a load is running; a running load stops waiting, or loads again when done. */
    public final void startLoad(ServiceBouquet serviceBouquet, ServiceEntry serviceEntry, boolean forceRefresh, int page) {
        // No running task: a new one starts on the shared static executor, which all adapters use.
        if (this.loadTask == null) {
            PageLoadTask task = new PageLoadTask(this, page, getPageSize(), serviceBouquet, serviceEntry, forceRefresh);
            this.loadTask = task;
            task.executeOnExecutor(loadExecutor);
            return;
        }

        AsyncTask<?, ?, ?> abstractTask = this.loadTask;
        // A request while any other kind of task is running is dropped.
        if (abstractTask instanceof PageLoadTask) {
            // a load still waiting reads the new data; one that waits no more may have read the old
            if (!((PageLoadTask) abstractTask).keepWaiting) {
                ((PageLoadTask) abstractTask).reloadPage = page;
            }
            ((PageLoadTask) abstractTask).keepWaiting = false;
        }
    }

    /**
     * The RowHolder argument is ignored; column indexes are computed from the cursor.
     */
    @Override
    public final EpgEvent createEventFromCursor(Cursor cursor, RowHolder cursorInfo) {
        return createEvent(cursor, createColumnIndexes(cursor));
    }

    /**
     * A cancelled AsyncTask does not run onPostExecute, so its page is not stored; clearing
     * loadTask lets the next startLoad create a new task. Exceptions here are swallowed.
     */
    @Override
    public final void stopLoading() {
        try {
            if (this.loadTask != null && !this.loadTask.isCancelled()) {
                this.loadTask.cancel(true);
                this.loadTask = null;
            }
            closeCursor();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final EpgEvent getPreviousEvent(Integer progressId) {
        return getPreviousEvent(progressId, true);
    }

    /**
     * Always null in this class.
     */
    @Override
    public final RowHolder createCursorInfo(Cursor cursor) {
        return null;
    }

    // ===== Text formatting helpers =====
    /** Text shown in place of a missing picon: the short name of the channel. */
    public static String getPiconPlaceholder(String name) {
        // Channel name shortened by getShortName.
        return getShortName(name);
    }

    /** Returns up to three upper-case characters of a name, preferring the part after a colon. */
    public static String getShortName(String name) {
        // Null gives an empty placeholder.
        if (name == null) {
            return "";
        }
        // Spaces and dashes are removed before upper-casing. Example: "BBC One" becomes "BBCONE"
        // and then "BBC".
        String shortName = name.replace(" ", "").replace("-", "").toUpperCase();
        int colonIndex = shortName.indexOf(":");
        // A colon after the first character keeps only the part after it. Example: "DE:ZDF Neo"
        // becomes "ZDFNEO" and then "ZDF".
        if (colonIndex > 0) {
            shortName = shortName.substring(colonIndex + 1).trim();
        }
        if (shortName.length() > 3) {
            return shortName.substring(0, 3);
        }
        if (shortName.length() > 0) {
            return shortName;
        }
        // The part after the colon was empty. Example: "TV: " becomes "TV:", the part after the
        // colon is empty, and the cleaned full name "TV:" is returned.
        if (colonIndex > 0) {
            String fullName = name.replace(" ", "").replace("-", "").toUpperCase();
            if (fullName.length() > 3) {
                return fullName.substring(0, 3);
            }
            if (fullName.length() > 0) {
                return fullName;
            }
        }
        // Only reached when nothing is left after cleaning, so a name of only spaces and dashes
        // comes back unchanged.
        return name;
    }

    /** Returns the picon width for a size code; unknown codes give 0. */
    public static int computeWidth(int piconSizeCode, boolean useTwoColumn, boolean shiftPortrait) {
        // Shifting moves to the next size up. Example: code 0 shifted becomes 1, giving 220 or
        // 100; code 3 shifted becomes 4 and gives 0.
        if (shiftPortrait) {
            piconSizeCode++;
        }
        int px = 0;
        if (piconSizeCode == -1) {
            px = useTwoColumn ? 100 : 80;
        }
        if (piconSizeCode == 1) {
            px = useTwoColumn ? 220 : 100;
        }
        if (piconSizeCode == 2) {
            px = useTwoColumn ? 250 : 120;
        }
        if (piconSizeCode == 3) {
            px = useTwoColumn ? 300 : 200;
        }
        if (piconSizeCode == 0) {
            px = useTwoColumn ? 150 : 100;
        }
        return px;
    }

    /**
     * Shows a picon (local or loaded from the web) or the channel name button,
     * returns false only when no name button exists and no picon is shown.
     */
    public final boolean bindPicon(String url, String name, ImageButton imageButton, Button nameButton, int position,
                                   boolean enableClick, EpgEvent event, TextView numberTextView,
                                   boolean showNumber, boolean showName, int sizeCode, boolean treatAsWide) {
        // Both widths are computed up front; which one applies depends on the branch and on the
        // picon-width setting.
        int twoColWidth = computeWidth(sizeCode, true, treatAsWide);
        int oneColWidth = computeWidth(sizeCode, false, treatAsWide);
        String resolvedUrl = url;

        if (url != null && url.contains("FROM BOUQUET")) {
            // Such a url is replaced by the service id found by channel name before any picon
            // lookup.
            resolvedUrl = EpgController.getOrCreateInstance(this.activity).findServiceId(name);
        }

        if (numberTextView != null) {

            // Number and name give two lines, "position+1" above the name. Example: position 4
            // shows "5". A name alone or a number alone gives one line.
            if (showName || showNumber) {
                String text = "";
                if (showNumber && showName) {
                    text = "" + (position + 1);
                    if (event.getName() != null) {
                        text = text + "\n" + event.getName();
                    }
                    numberTextView.setSingleLine(false);
                    numberTextView.setMaxLines(2);
                } else if (showName) {
                    numberTextView.setMaxLines(1);
                    numberTextView.setSingleLine(true);
                    if (event.getName() != null) {
                        text = event.getName();
                    }
                } else {
                    numberTextView.setMaxLines(1);
                    numberTextView.setSingleLine(true);
                    text = text + (position + 1);
                }
                numberTextView.setText(text);
                numberTextView.setVisibility(View.VISIBLE);
                // Padding leaves room for the label below the picon and name button.
                imageButton.setPadding(0, 0, 0, this.bottomPadding);
                if (nameButton != null)
                    nameButton.setPadding(0, 0, 0, this.bottomPadding);
            } else {
                numberTextView.setVisibility(View.GONE);
                imageButton.setPadding(0, 0, 0, 0);
                if (nameButton != null) nameButton.setPadding(0, 0, 0, 0);
            }
        }

        int imageWidth = twoColWidth;
        // Web picon case: picons are on, there is no local picon, and the service found for the
        // url has a non-blank provider, which is used as the image url.
        if (this.usePicons && !EpgController.getOrCreateInstance(this.activity).hasPicon(resolvedUrl) &&
                EpgController.getOrCreateInstance(this.activity).findServiceByName(null, resolvedUrl) != null &&
                EpgController.getOrCreateInstance(this.activity).findServiceByName(null, resolvedUrl).provider != null &&
                EpgController.getOrCreateInstance(this.activity).findServiceByName(null, resolvedUrl).provider.trim().length() > 0) {
            String alternativeUrl = EpgController.getOrCreateInstance(this.activity).findServiceByName(null, resolvedUrl).provider;
            if (nameButton != null) {
                nameButton.setVisibility(View.GONE);
            }
            imageButton.setVisibility(View.VISIBLE);
            // The button is shown at width 1; the listener receives both widths, the click setting
            // and the label view.
            imageButton.getLayoutParams().width = 1;
            String webUrl = EpgController.getOrCreateInstance(this.activity).findServiceByName(null, resolvedUrl).provider;
            if (webUrl != null && webUrl.trim().length() > 0) {

                try {
                    MainActivity mainActivity = (MainActivity) ContentFragment.mainActivity;
                    // Without the main activity the exception is caught below, so no picon is
                    // loaded and the button keeps width 1.
                    if (mainActivity == null) {
                        throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                    }
                    ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(mainActivity).load(webUrl).apply(new RequestOptions()))
                            .listener(new PiconLoadListener(this, webUrl, imageButton, name, nameButton, imageWidth, oneColWidth, enableClick, resolvedUrl, event, numberTextView)).into(imageButton);
                } catch (Exception e2) {
                }
            }
        } else if (this.usePicons && EpgController.getOrCreateInstance(this.activity).hasPicon(resolvedUrl)) {
            // Local picon case: the stored bitmap is shown and the name button hidden.
            imageButton.setImageBitmap(EpgController.getOrCreateInstance(this.activity).getPicon(resolvedUrl, false));
            if (nameButton != null) {
                nameButton.setVisibility(View.GONE);
            }
            imageButton.setVisibility(View.VISIBLE);
            if (enableClick) {
                imageButton.setOnClickListener(new PiconClickListener(this, resolvedUrl, event));
                imageButton.setOnLongClickListener(new PiconClickListener(this, resolvedUrl, event));
            }
            // The dark text color applies only when piconBackground is 2.
            if (!(numberTextView == null || this.piconBackground != 2 || numberTextView == null)) {
                numberTextView.setTextColor(this.piconTextDarkColor);
            }
            // Wide picons use the two-column width, narrow ones the one-column width, both plus
            // iconWidthExtra.
            if (EpgController.getOrCreateInstance(this.activity).isPiconWidthLarge()) {
                imageButton.getLayoutParams().width = imageWidth + this.iconWidthExtra;
                if (numberTextView != null)
                    numberTextView.getLayoutParams().width = twoColWidth + this.iconWidthExtra;
            } else {
                imageButton.getLayoutParams().width = oneColWidth + this.iconWidthExtra;
                if (numberTextView != null)
                    numberTextView.getLayoutParams().width = oneColWidth + this.iconWidthExtra;
            }
        } else {
            // No picon shown: the channel name button takes its place.
            if (nameButton != null) {
                imageButton.setVisibility(View.GONE);
                // The width is set only while picons are on; otherwise the button keeps its layout
                // width.
                if (this.usePicons) {
                    if (twoColumns) {
                        nameButton.getLayoutParams().width = imageWidth + this.iconWidthExtra;
                    } else {
                        nameButton.getLayoutParams().width = oneColWidth + this.iconWidthExtra;
                    }
                }
                if (this.piconBackground == 2) {
                    nameButton.setTextColor(this.piconTextDarkColor);
                }
                nameButton.setVisibility(View.VISIBLE);
                if (!(numberTextView == null || this.piconBackground != 2 || numberTextView == null)) {
                    numberTextView.setTextColor(this.piconTextDarkColor);
                }
                // Replaces the label set above, so only the number, or nothing, stays and the name
                // line is dropped.
                if (numberTextView != null) {
                    if (showNumber) {
                        numberTextView.setText("" + (position + 1));
                    } else {
                        numberTextView.setText("");
                    }
                }
                nameButton.setText(name);
                if (enableClick) {
                    nameButton.setOnClickListener(new PiconClickListener(this, resolvedUrl, event));
                    nameButton.setOnLongClickListener(new PiconClickListener(this, resolvedUrl, event));
                }
            } else {
                // No name button and no picon: the image button is shown at picon width without an
                // image being set here, and false is returned.
                imageButton.setVisibility(View.VISIBLE);
                if (twoColumns) {
                    imageButton.getLayoutParams().width = imageWidth + this.iconWidthExtra;
                } else {
                    imageButton.getLayoutParams().width = oneColWidth + this.iconWidthExtra;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the theme's movie icon with a ServiceClickListener when visible, and hides the button
     * otherwise.
     */
    public final void bindMovieButton(ImageButton movieButton, boolean isVisible, EpgEvent event) {
        if (movieButton != null) {
            if (isVisible) {
                movieButton.setVisibility(View.VISIBLE);
                movieButton.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_list_movie));
                movieButton.setOnClickListener(new ServiceClickListener(this, event, 2));
                return;
            }
            movieButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the themed refresh icon, tinted with the timer color, and reloads through
     * RefreshButtonListener for the given service.
     */
    public final void bindRefreshButton(final ImageButton imageButton, MainActivity mainActivity, ServiceEntry currentService) {
        if (imageButton != null) {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_actionbar_refresh));
            imageButton.setColorFilter(EpgController.getOrCreateInstance(this.activity).getThemeColorAttr(R.attr.colorListIconTimer));
            imageButton.setOnClickListener(new RefreshButtonListener(mainActivity, currentService));

            imageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * listButtonSize and isActive are ignored; the event's running state is always worked out from
     * the server time.
     */
    public final boolean bindTimerButton(ImageButton timerButton, EpgEvent event, Integer listButtonSize, boolean isActive) {
        return bindTimerIcon(timerButton, event, false);
    }

    /**
     * Returns true and shows the button when a timer exists for the event; otherwise hides it and
     * returns false.
     */
    public final boolean bindTimerIcon(final ImageButton timerButton, final EpgEvent event, boolean isActive) {
        if (timerButton != null) {
            AutoTimer timer = EpgController.getOrCreateInstance(this.activity).findTimer(event);
            if (timer != null) {
                timerButton.setVisibility(View.VISIBLE);
                timerButton.setOnClickListener(new TimerButtonListener(this, event));
                // An unset timer shows the offline icon, and the checks below are skipped.
                if (timer.isUnset()) {
                    timerButton.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_timer_offline));
                    return true;
                }
                if (timer.startMargin == 1) {
                    timerButton.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_list_fav));
                    return true;
                }
                // Server time decides whether the event is running, rather than the device clock.
                Date now = EpgController.getServerDate();
                boolean isCurrent = isActive;
                if (!isCurrent) {
                    boolean z = false;
                    // Running means start strictly before now and end strictly after now. Example:
                    // 20:00 to 21:00 at 20:30 is running; missing times count as not running.
                    boolean has_start = (event.start == null || event.start.getTime() >= now.getTime()) ? false : true;
                    if (!(event.end == null || event.end.getTime() <= now.getTime())) {
                        z = true;
                    }
                    isCurrent = has_start && z;
                } else {
                    isCurrent = true;
                }
                // A running event only gets the active tint; its drawable is left as it was.
                if (isCurrent) {
                    timerButton.setColorFilter(EpgController.getOrCreateInstance(this.activity).getThemeColorAttr(R.attr.colorListIconTimerActive));
                } else if (timer.sourceType == 1) {
                    // A sourceType of 1 gets the zap-timer icon, and every other timer gets the
                    // normal timer icon with the normal tint.
                    timerButton.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_list_timer_zap));
                } else {
                    timerButton.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_list_timer));
                    timerButton.setColorFilter(EpgController.getOrCreateInstance(this.activity).getThemeColorAttr(R.attr.colorListIconTimer));
                }
                return true;
            }
            timerButton.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Maps textSize -1, 0, 2 and 1 to 11, 12, 15 and 16; any other value, 3 included, gives -1.
     */
    public final int getListModeCode() {
        if (this.textSize == -1) {
            return 11;
        }
        if (this.textSize == 0) {
            return 12;
        }
        if (this.textSize == 2) {
            return 15;
        }
        return this.textSize == 1 ? 16 : -1;
    }

    /**
     * Maps textSize -1, 0, 2 and 3 to 14, 16, 18 and 19; any other value, 1 included, gives -1.
     */
    public final int getIconSizeCode() {
        if (this.textSize == -1) {
            return 14;
        }
        if (this.textSize == 0) {
            return 16;
        }
        if (this.textSize == 2) {
            return 18;
        }
        return this.textSize == 3 ? 19 : -1;
    }

    // ===== Date helpers =====
    public final int minutesBetween(Date start, Date end) {
        // A missing date gives 0 minutes.
        if (start == null || end == null) {
            return 0;
        }
        // Truncates toward zero, and an end before the start gives a negative count. Example:
        // 90,000 ms gives 90 seconds and then 1 minute.
        return (int) (end.getTime() - start.getTime()) / 1000 / 60;
    }

    /**
     * True when start <= now <= end, with both ends included, so start equal to now counts; any
     * null date gives false.
     */
    public final boolean isInRange(Date now, Date start, Date end) {
        return (start == null || end == null || now == null ||
                (!start.before(now) && start.getTime() != now.getTime()) ||
                (!end.after(now) && end.getTime() != now.getTime())) ? false : true;
    }

    /**
     * Used by onPostExecute to decide which rows of a reloaded page changed; the base version
     * treats a row as unchanged only when both events are null.
     */
    public boolean bothEventsNull(EpgEvent a, EpgEvent b) {
        return a == null && b == null;
    }

    public final Date parseStartDate(String dateStr) throws ParseException {
        // Null or empty input is rejected with error offset 0 before any parsing.
        if (dateStr == null || dateStr.length() <= 0) {
            throw new ParseException("Null value", 0);
        }
        // Parses with the database's timestamp pattern; a string that does not match throws
        // ParseException.
        return DateUtils.parseDate(dateStr, EpgDatabaseHelper.getTimestampFormat().getPattern());
    }

    /**
     * Closes only an open cursor, so repeated calls are harmless, and the next queryPage opens a
     * new query.
     */
    @Override
    public final void closeCursor() {
        if (this.cursor != null && !this.cursor.isClosed()) {
            getListId();
            this.cursor.close();
            this.cursor = null;
        }
    }

    /** Puts the changed version of an event in place of the cached one and redraws its row. */
    @Override
    public final void notifyEventChanged(EpgEvent event) {
        // A null event changes nothing.
        if (event == null) {
            return;
        }
        // Only cached pages are searched; an event on an unloaded page is picked up when that page
        // loads.
        for (Integer page : this.pageCache.keySet()) {
            List<EpgEvent> pageItems = this.pageCache.get(page);
            if (pageItems == null) {
                continue;
            }
            // Every matching entry is replaced, not only the first.
            for (int i = 0; i < pageItems.size(); i++) {
                if (pageItems.get(i) != null && pageItems.get(i).matches(event)) {
                    pageItems.set(i, event);
                    // Position is page start plus index. Example: page 2, size 30, index 5 gives
                    // position 65.
                    notifyItemChanged(page * getPageSize() + i);
                }
            }
        }
    }
}
