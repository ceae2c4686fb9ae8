package app.decor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.MainActivity;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pager adapter of a screen whose pages are event lists (the page holder of a {@link ContentFragment}).
 * Every page is inflated from {@link #getLayoutId()}; its list view ({@link #getListViewId()}) gets the page index
 * as its id, so the lists of the neighbour pages are found with {@code pagerView.findViewById(index)}, and its
 * empty-list text view ({@link #getEmptyViewId()}) is kept per page for the list adapters. The subclass fills a page
 * in {@link #bindPage} and registers the page's adapter with {@link #attachAdapter}; the fragment then reaches the
 * shown page's adapter, its selection and its list through this class.
 */
public abstract class BaseAdapterCallback extends PagerAdapter implements AdapterCallback {

    public final MainActivity activity;
    /** The same activity, under the name {@code SearchPagerAdapter} uses. */
    public final MainActivity e;
    public final ContentFragment fragment;

    public int pageCount;
    public int selectedIndex;
    public ViewPager pagerView;
    public boolean resumed = true;

    /** The adapters of the pages that are instantiated, by page index. */
    public final HashMap<Integer, EventAdapterBase> pages = new HashMap<>();
    /** The list views of the instantiated pages, by page index. */
    public final HashMap<Integer, View> pageViews = new HashMap<>();
    /** The empty-list text views of the instantiated pages, by page index. */
    public final HashMap<Integer, TextView> emptyViews = new HashMap<>();

    /** Whether the fragment's scroll and refresh listeners are already set on the pager. */
    public boolean pagerListenersSet;
    /** The page lists that already report their scrolling to the fragment. */
    public final Set<View> wiredLists = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public BaseAdapterCallback(MainActivity activity, ContentFragment fragment, int selectedIndex) {
        this.activity = activity;
        this.e = activity;
        this.fragment = fragment;
        this.selectedIndex = selectedIndex;
        if (fragment != null) {
            // The fragment can reach the pages through this holder as soon as the adapter is
            // constructed.
            fragment.pageHolder = this;
        }
    }

    // ===== Page contents, supplied by the subclass =====

    /** Layout of one page. */
    public abstract int getLayoutId();

    /** Id of the list view in the page layout. */
    public abstract int getListViewId();

    /** Id of the empty-list text view in the page layout. */
    public abstract int getEmptyViewId();

    /**
     * Fills the list view of a page.
     *
     * @param listView the page's list view (its id is the page index)
     * @param recreate true to build a new adapter instead of re-using the cached one
     * @param position page index
     * @param reload   true to load the list's data again
     */
    public abstract void bindPage(View listView, boolean recreate, int position, boolean reload);

    // ===== PagerAdapter =====

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page's root view is the key object, because instantiateItem returns it.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (container instanceof ViewPager) {
            this.pagerView = (ViewPager) container;
        }

        // The page is not attached on inflation; it is added to the container below.
        View page = LayoutInflater.from(this.activity).inflate(getLayoutId(), container, false);
        View listView = page.findViewById(getListViewId());
        TextView emptyView = (TextView) page.findViewById(getEmptyViewId());

        // The empty-list view is stored before binding, so the page's adapter can find it during
        // bindPage.
        if (emptyView != null) {
            this.emptyViews.put(position, emptyView);
        }

        container.addView(page);

        if (listView != null) {
            // Giving the list the page index as its id lets pagerView.findViewById(index) and
            // setupPageView find the page by its index.
            listView.setId(position);
            this.pageViews.put(position, listView);
            // The page is bound with the cached adapter and without reloading. bindPage is
            // expected to register the adapter through attachAdapter.
            bindPage(listView, false, position, false);
        }

        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Every per-page map forgets the index, so a destroyed page's adapter is no longer
        // refreshed, cleared or returned.
        container.removeView((View) object);
        this.pageViews.remove(position);
        this.emptyViews.remove(position);
        this.pages.remove(position);
        onPageDestroyed(position);
    }

    /** Pages are built again on every {@link #notifyDataSetChanged()} (titles, counts and lists change together). */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // With POSITION_NONE the pager destroys and instantiates every page on each
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        if (container instanceof ViewPager) {
            this.pagerView = (ViewPager) container;
        }
    }

    // ===== Page adapters and views =====

    /** Registers the adapter that fills a page. */
    public void attachAdapter(EventAdapterBase adapter, int position) {
        this.pages.put(position, adapter);
    }

    public final void storeAdapter(EventAdapterBase adapter, int position) {
        attachAdapter(adapter, position);
    }

    public final void configureAdapter(EventAdapterBase adapter, int position) {
        attachAdapter(adapter, position);
    }

    /**
     * Connects a bound page list with the fragment: the swipe-refresh and floating-button handling of the
     * fragment follow the list's scrolling, and the list goes back to its stored scroll position.
     */
    public void setupPageView(View listView, ViewPager pager) {
        if (pager != null) {
            this.pagerView = pager;
        }

        // wiredLists.add is false for a list that is already wired, so each list gets its
        // listeners once; the weak keys let discarded lists drop out. The pager is passed only
        // until its listeners are set; later calls pass null.
        if (this.fragment != null && listView != null && this.wiredLists.add(listView)) {
            View addButton = hasFab() ? this.fragment.floatingButton : null;
            this.fragment.setupScrollListeners(this.fragment.getContentView(), listView,
                    this.pagerListenersSet ? null : this.pagerView, addButton);
            // Marked only when a pager was actually passed, so a call made before the pager is
            // known still leads to wiring it later.
            if (this.pagerView != null) {
                this.pagerListenersSet = true;
            }
        }

        if (listView != null && isRetainable()) {
            EventAdapterBase adapter = this.pages.get(listView.getId());
            if (adapter != null) {
                int position = ContentFragment.getPosition(listView.getId(), adapter.getPositionKey());
                // Position 0 needs no scrolling. The list's id is its page index, so the stored
                // position is looked up per page and adapter key.
                if (position > 0) {
                    if (listView instanceof ListView) {
                        ((ListView) listView).setSelectionFromTop(position, 0);
                    } else if (listView instanceof RecyclerView) {
                        ((RecyclerView) listView).scrollToPosition(position);
                    }
                }
            }
        }
    }

    public final void attachPage(View listView, ViewPager pager) {
        setupPageView(listView, pager);
    }

    /** The adapter of a page, or null if the page is not instantiated. */
    public final EventAdapterBase getPageAdapter(int position) {
        return this.pages.get(position);
    }

    /** The adapter of the page shown. */
    public EventAdapterBase getCurrentAdapter() {
        return this.pages.get(getCurrentPage());
    }

    public final EventAdapterBase getAdapter() {
        return getCurrentAdapter();
    }

    public final EventAdapterBase getEventAdapter() {
        return getCurrentAdapter();
    }

    public final EventAdapterBase getModel() {
        return getCurrentAdapter();
    }

    public final EventAdapterBase getHelper() {
        return getCurrentAdapter();
    }

    public final EventAdapterBase getActiveAdapter() {
        return getCurrentAdapter();
    }

    public final EventAdapterBase getCurrentFragment() {
        return getCurrentAdapter();
    }

    /** The list view of the page shown. */
    public final View getCurrentPageView() {
        return this.pageViews.get(getCurrentPage());
    }

    public final View getListView() {
        return getCurrentPageView();
    }

    public final View getScrollView() {
        return getCurrentPageView();
    }

    /** The empty-list text view of a page. */
    public final TextView getPageView(int position) {
        return this.emptyViews.get(position);
    }

    public final TextView findPageView(int position) {
        return getPageView(position);
    }

    @Override
    public final TextView getTitleTextView(int position) {
        return getPageView(position);
    }

    // ===== Current page =====

    /** Index of the page shown. */
    public int getCurrentPage() {
        // By default the shown page is selectedIndex; subclasses can override this or
        // getDefaultPage.
        return getDefaultPage();
    }

    public void setCurrentPage(int position) {
        this.selectedIndex = position;
    }

    public int getDefaultPage() {
        return this.selectedIndex;
    }

    @Override
    public final int getPageIndex() {
        return getCurrentPage();
    }

    /** Whether the drawer screen shown is the one of this class (events for other screens are ignored). */
    public final boolean matchesPage(String className) {
        return className != null && className.equals(MainActivity.currentFragmentClassName());
    }

    /**
     * Shows another page: stores the scroll position of the page left, ends its selection when the user changed
     * the page, and tells the subclass when the user turned the page (a page set by the screen itself is no choice to
     * report: EpgSinglePagerAdapter's report comes back to the screen, which sets the page again).
     */
    public void selectPage(int position, boolean userAction) {
        // The old page is read before setCurrentPage changes the index; after that call these
        // getters already return the new page.
        View oldList = getCurrentPageView();
        EventAdapterBase oldAdapter = getCurrentAdapter();
        if (oldList != null && oldAdapter != null) {
            ContentFragment.savePosition(oldList, oldAdapter.getPositionKey());
            // Choosing the page that is already shown keeps its selection.
            if (userAction && getCurrentPage() != position) {
                oldAdapter.clearSelection();
            }
        }

        setCurrentPage(position);
        onTabSelected(position);
        if (userAction) {
            onPageSelected(position);
        }

        View list = getCurrentPageView();
        if (this.fragment != null && list != null) {
            // The swipe-refresh handling follows the list of the new page.
            this.fragment.updateRefreshForView(list);
        }
    }

    /** A page was selected (after {@link #getCurrentPage()} changed). */
    public void onPageSelected(int position) {
    }

    /** A page was selected (after {@link #getCurrentPage()} changed). */
    public void onTabSelected(int position) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    /** The view of a page was removed from the pager. */
    public void onPageDestroyed(int position) {
    }

    // ===== Events of the page shown =====

    /** The selected event of the page shown. */
    public final EpgEvent getCurrentEvent() {
        EventAdapterBase adapter = getCurrentAdapter();
        return adapter != null ? adapter.getSelectedEvent() : null;
    }

    /** The selected events of the page shown. */
    public final List<EpgEvent> getEvents() {
        EventAdapterBase adapter = getCurrentAdapter();
        return adapter != null ? adapter.getSelectedEvents() : null;
    }

    public final List<EpgEvent> getVisibleEvents() {
        return getEvents();
    }

    /** An action on the selection is done: the selection and its action mode end on every page. */
    public final void notifyActionDone() {
        // Iterating over a copy keeps the loop valid if a page is added or removed while
        // selections are cleared.
        for (EventAdapterBase adapter : new ArrayList<>(this.pages.values())) {
            adapter.clearSelection();
        }
    }

    // ===== Refreshing =====

    /** Counts the pages again (the subclass sets {@link #pageCount} and notifies the pager when it changed). */
    public void updatePageCount() {
    }

    public void refreshLayoutMode() {
        updatePageCount();
    }

    /** Loads the receiver's data for the screen again (the subclass starts its update task). */
    public void onUpdateRequested(boolean force) {
    }

    public void updateMovies(boolean force) {
        onUpdateRequested(force);
    }

    /** Binds every instantiated page again. */
    public final void refreshPages(boolean recreate, boolean reload) {
        // Only instantiated pages are rebound. Pages created later bind themselves in
        // instantiateItem.
        updatePageCount();
        for (Map.Entry<Integer, View> page : new ArrayList<>(this.pageViews.entrySet())) {
            bindPage(page.getValue(), recreate, page.getKey(), reload);
        }
    }

    public final void refresh() {
        refreshPages(false, true);
    }

    public final void reloadPages(boolean recreate, boolean reload) {
        refreshPages(recreate, reload);
    }

    public final void reload(boolean recreate, boolean reload) {
        refreshPages(recreate, reload);
    }

    /** Lets the adapter of every instantiated page load its data again (e.g. after a filter changed). */
    public final void updateAdapters(boolean force) {
        for (EventAdapterBase adapter : new ArrayList<>(this.pages.values())) {
            adapter.refreshAll(force);
        }
    }

    public final void refreshFilter(boolean force) {
        updateAdapters(force);
    }

    /** Drops the cached data of one page's adapter, or of all when the key is null. */
    public void clearCache(Integer key) {
        clearCacheEntry(key);
    }

    public void clearCacheEntry(Integer key) {
        // A null key clears every page. A key of a page that is not instantiated does nothing.
        if (key == null) {
            for (Map.Entry<Integer, EventAdapterBase> page : new ArrayList<>(this.pages.entrySet())) {
                page.getValue().resetCache(page.getKey());
            }
        } else if (this.pages.get(key) != null) {
            this.pages.get(key).resetCache(key);
        }
    }

    // ===== Options of the subclasses =====

    /** Whether the fragment's floating button hides while the lists scroll. */
    public boolean hasFab() {
        return true;
    }

    /** Whether a page's list goes back to its stored scroll position when the page is bound. */
    public boolean isRetainable() {
        // By default this equals allowsEmptyPage(), so a subclass that forbids empty pages also
        // turns off restoring the scroll position.
        return allowsEmptyPage();
    }

    public boolean allowsEmptyPage() {
        return true;
    }

    // ===== State =====

    public final void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    @Override
    public final boolean isActive() {
        // Active only while resumed and after a page was instantiated or set primary. release()
        // sets pagerView to null, which makes it inactive.
        return this.resumed && this.pagerView != null;
    }

    /** The fragment's view is gone: loading stops, the pages are forgotten and no more events are listened to. */
    public final void release() {
        // Only subclasses that listen to the controller's property changes are removed from it.
        if (this instanceof PropertyChangeListener) {
            EpgController.getOrCreateInstance(this.activity).removePropertyChangeListener((PropertyChangeListener) this);
        }
        for (EventAdapterBase adapter : new ArrayList<>(this.pages.values())) {
            adapter.stopLoading();
        }
        this.pages.clear();
        this.pageViews.clear();
        this.emptyViews.clear();
        this.pagerView = null;
        // Both are reset so that a new pager and its lists get the fragment's listeners again.
        this.pagerListenersSet = false;
        this.wiredLists.clear();
    }
}
