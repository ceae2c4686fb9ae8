/*
 * Drives a pager of movie lists: page 0 shows trash, page 1 shows all movies, and each later page
 * shows one stored location path. It listens to EpgController property events to update count
 * labels, page titles and the page count, and to drop cached list adapters so pages reload. Each
 * page binds a MovieRecyclerViewAdapter, kept in a static cache keyed by page index so a rebuilt
 * page view can reuse it. Refresh requests queue RecordingsTask and MovieLinkTask work through
 * TaskManager for the current page.
 */
package app.model;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.decor.BaseAdapterCallback;
import app.decor.BasePagerAdapter;
import app.decor.EventAdapterBase;
import app.epg.list.EpgSingleFragment;
import app.model2.EpgEvent;
import app.model2.NumberValue;
import app.model2.PathHistory;
import app.prefs.PreferencesManager;
import app.tasks.MovieLinkTask;
import app.tasks.RecordingsTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

public final class MoviePagerAdapter extends BasePagerAdapter implements PropertyChangeListener {
    /**
     * Static, so every instance shares it; the initial value 2 is the first location page and is
     * handed to the base constructor.
     */
    public static int currentPage = 2;
    /**
     * Maps page index to its adapter; bindPage fills it, and clearCacheEntry removes one entry or
     * all of them.
     */
    public static final HashMap adapterCache = new HashMap();
    /**
     * Per-location counts keyed by each NumberValue's order; the label methods read them back with
     * page index minus 2.
     */
    public final HashMap countsByKey = new HashMap();
    /**
     * Page i at 2 or above shows paths entry i - 2; replaced whenever LOCATIONS_DATA_AVAILABLE
     * arrives.
     */
    public PathHistory locations;
    /**
     * Null until its count event arrives; the matching label method returns an empty string until
     * then.
     */
    public NumberValue countAll = null;
    public NumberValue countTrash = null;
    public NumberValue countDefault = null;
    public final MovieFragment model;

    /**
     * Registers for controller events, then loads the location list and sizes the pager from it.
     */
    public MoviePagerAdapter(MainActivity mainActivity, MovieFragment movieFragment) {
        super(mainActivity, movieFragment, currentPage);
        this.model = movieFragment;
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);
        this.locations = EpgController.getOrCreateInstance(mainActivity).getLocations(null, true, false);
        updatePageCount();
    }

    /**
     * Reorders arguments for the MovieRecyclerViewAdapter constructor: i is the page index and
     * goes last, i2 is the row layout.
     */
    @NonNull
    public static MovieRecyclerViewAdapter createAdapter(RecyclerView recyclerView, int i, int i2, boolean z, Activity activity, ContentFragment contentFragment, String str, String str2, boolean z2, EpgEvent epgEvent, BaseAdapterCallback baseAdapterCallback) {
        return new MovieRecyclerViewAdapter(activity, i2, activity, contentFragment, recyclerView, str, epgEvent, str2, new MovieDiffCallback(), z, z2, baseAdapterCallback, i);
    }

    /**
     * Page 3 reads countsByKey entry 1 and renders it as an integer followed by GB; empty when no
     * count for that page has arrived.
     */
    public final String sizeLabel(int i) {
        if (this.countsByKey.get(i - 2) != null) {
            return ((NumberValue) this.countsByKey.get(i - 2)).asIntText() + " GB";
        }
        return "";
    }

    /**
     * str is the singular word and str2 the plural: a position of 1 gives "1 " plus str, a
     * position of 5 gives "5 " plus str2. The other count label methods follow the same rule.
     */
    public final String countLabelAll(String str, String str2) {
        if (this.countAll != null) {
            if (this.countAll.position == 1) {
                return this.countAll.position + " " + str;
            }
            return this.countAll.position + " " + str2;
        }
        return "";
    }

    /**
     * Looks up the count for page i under key i - 2, so page 2 uses the entry stored with order 0.
     */
    public final String countLabelOther(int i, String str, String str2) {
        if (this.countsByKey.get(i - 2) != null) {
            if (((NumberValue) this.countsByKey.get(Integer.valueOf(i - 2))).position == 1) {
                return ((NumberValue) this.countsByKey.get(i - 2)).position + " " + str;
            }
            return ((NumberValue) this.countsByKey.get(i - 2)).position + " " + str2;
        }
        return "";
    }

    public final String countLabelDefault(String str, String str2) {
        if (this.countDefault != null) {
            if (this.countDefault.position == 1) {
                return this.countDefault.position + " " + str;
            }
            return this.countDefault.position + " " + str2;
        }
        return "";
    }

    public final String countLabelTrash(String str, String str2) {
        if (this.countTrash != null) {
            if (this.countTrash.position == 1) {
                return this.countTrash.position + " " + str;
            }
            return this.countTrash.position + " " + str2;
        }
        return "";
    }

    @Override
    public final void clearCacheEntry(Integer num) {
        super.clearCacheEntry(num);
        if (num != null) {
            adapterCache.remove(num);
        } else {
            adapterCache.clear();
        }
    }

    /**
     * On the current page, a non-empty locationFilter is appended in parentheses, so the all page
     * with filter "x" reads "All (x)". Any exception while building the title yields an empty
     * string.
     */
    @Override
    public final CharSequence getPageTitle(int i) {
        String str;
        try {
            String filterText;
            if (i == this.currentPage && getCurrentAdapter() != null && getCurrentAdapter() instanceof MovieRecyclerViewAdapter && (filterText = ((MovieRecyclerViewAdapter) getCurrentAdapter()).locationFilter) != null && filterText.length() > 0) {
                str = " (" + filterText + ")";
            } else {
                str = "";
            }
            if (i == 0) {
                return this.activity.getString(R.string.trash) + str;
            }
            if (i == 1) {
                return this.activity.getString(R.string.all) + str;
            }
            // Pages past the end of the path list, or any page while locations is null, fall
            // through to an empty title.
            if (this.locations != null && this.locations.paths.size() > i - 2) {
                String normalizeSlash;
                // With short paths off, the movie directory is removed, a trailing slash dropped,
                // and text up to the first slash cut: with movie directory "/m", "/m/a/b/" becomes
                // "/a/b/", then "/a/b", then "a/b".
                if (!PreferencesManager.init(this.activity).getBoolean2("check_shortpath", true)) {
                    String movieDir2 = EpgController.getOrCreateInstance(this.activity).getMovieDir(false);
                    String replace = this.locations.paths.get(i - 2).replace(movieDir2, "").replace(movieDir2 + "/", "");
                    normalizeSlash = replace.endsWith("/") ? replace.substring(0, replace.length() - 1) : replace;
                    if (normalizeSlash.contains("/")) {
                        normalizeSlash = normalizeSlash.substring(normalizeSlash.indexOf("/") + 1);
                    }
                } else {
                    // With short paths on, only the last segment is kept after removing the movie
                    // directory, so a normalized "/m/a/b" shows as "b".
                    normalizeSlash = PathHistory.normalizeSlash(this.locations.paths.get(i - 2), false);
                    String movieDir = EpgController.getOrCreateInstance(this.activity).getMovieDir(false);
                    if (normalizeSlash.startsWith(movieDir)) {
                        normalizeSlash = normalizeSlash.replace(movieDir, "");
                    } else if (normalizeSlash.startsWith("")) {
                        normalizeSlash = normalizeSlash.replace("", "");
                    }
                    if (normalizeSlash.contains("/")) {
                        normalizeSlash = normalizeSlash.substring(normalizeSlash.lastIndexOf("/") + 1);
                    }
                }
                // A blank result, such as the movie directory itself in the short-path-off branch,
                // falls back to the location_default string.
                return (normalizeSlash == null || normalizeSlash.trim().length() == 0) ? this.activity.getString(R.string.location_default) + str : normalizeSlash + str;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Ignored unless the owning fragment reports itself top-compatible. Each event name has its
     * own branch, which returns once handled.
     */
    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if (this.model == null || !this.model.isTopFragmentCompatible()) {
            return;
        }
        if ("MOVIE_DATA_AVAILABLE".equals(propertyChangeEvent.getPropertyName())) {
            // On the UI thread: signals REFRESH_FINISHED, then clears cache entries for the
            // current page and whichever neighbours lie within 0 to pageCount - 1.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    EpgController.getOrCreateInstance(MoviePagerAdapter.this.activity).runTask(EpgSingleFragment.class.toString(), "REFRESH_FINISHED");
                    if (MoviePagerAdapter.this.getCurrentAdapter() != null) {
                        if (MoviePagerAdapter.this.currentPage - 1 >= 0 && ((BaseAdapterCallback) MoviePagerAdapter.this).getPageAdapter(MoviePagerAdapter.this.currentPage - 1) != null) {
                            ((BaseAdapterCallback) MoviePagerAdapter.this).getPageAdapter(MoviePagerAdapter.this.currentPage - 1).clearCacheEntry(MoviePagerAdapter.this.currentPage - 1);
                        }
                        MoviePagerAdapter.this.getCurrentAdapter().clearCacheEntry(MoviePagerAdapter.this.currentPage);
                        if (MoviePagerAdapter.this.currentPage + 1 < ((BaseAdapterCallback) MoviePagerAdapter.this).pageCount && ((BaseAdapterCallback) MoviePagerAdapter.this).getPageAdapter(MoviePagerAdapter.this.currentPage + 1) != null) {
                            ((BaseAdapterCallback) MoviePagerAdapter.this).getPageAdapter(MoviePagerAdapter.this.currentPage + 1).clearCacheEntry(MoviePagerAdapter.this.currentPage + 1);
                        }
                    }
                }
            });
            return;
        }
        if ("MOVIES_COUNT_ALL".equals(propertyChangeEvent.getPropertyName())) {
            // Each count event stores its value and then asks the controller to run
            // MOVIES_COUNT_REFRESHED.
            this.countAll = (NumberValue) propertyChangeEvent.getNewValue();
            EpgController.getOrCreateInstance(this.activity).runTask(null, "MOVIES_COUNT_REFRESHED");
            return;
        }
        if ("CLEAR_LIST_CACHE".equals(propertyChangeEvent.getPropertyName())) {
            // Only values starting with "Movies" apply; the text after the first underscore is
            // parsed as the page, so "Movies_3" clears page 3, and a non-numeric suffix throws
            // NumberFormatException.
            if (propertyChangeEvent.getNewValue() == null || !((String) propertyChangeEvent.getNewValue()).startsWith("Movies")) {
                return;
            }
            clearCacheEntry(Integer.valueOf(((String) propertyChangeEvent.getNewValue()).substring(((String) propertyChangeEvent.getNewValue()).indexOf("_") + 1)));
            return;
        }
        if ("MOVIES_COUNT_DEFAULT".equals(propertyChangeEvent.getPropertyName())) {
            this.countDefault = (NumberValue) propertyChangeEvent.getNewValue();
            EpgController.getOrCreateInstance(this.activity).runTask(null, "MOVIES_COUNT_REFRESHED");
            return;
        }
        if ("MOVIES_COUNT_TRASH".equals(propertyChangeEvent.getPropertyName())) {
            this.countTrash = (NumberValue) propertyChangeEvent.getNewValue();
            EpgController.getOrCreateInstance(this.activity).runTask(null, "MOVIES_COUNT_REFRESHED");
            return;
        }
        if ("MOVIES_COUNT_OTHER".equals(propertyChangeEvent.getPropertyName())) {
            // Stored under the value's order, which page order + 2 reads back through sizeLabel
            // and countLabelOther.
            this.countsByKey.put(((NumberValue) propertyChangeEvent.getNewValue()).order, (NumberValue) propertyChangeEvent.getNewValue());
            EpgController.getOrCreateInstance(this.activity).runTask(null, "MOVIES_COUNT_REFRESHED");
            return;
        }
        if ("LOCATIONS_DATA_AVAILABLE".equals(propertyChangeEvent.getPropertyName())) {
            // The location set is replaced at once; resizing the page count and refreshing the
            // pager run later on the UI thread.
            this.locations = (PathHistory) propertyChangeEvent.getNewValue();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    MoviePagerAdapter.this.updatePageCount();
                    MoviePagerAdapter.this.notifyDataSetChanged();
                }
            });
            return;
        }
        if ("MOVIE_FILTER_TAG".equals(propertyChangeEvent.getPropertyName())) {
            // Ignored unless the current page holds a MovieRecyclerViewAdapter.
            String str = (String) propertyChangeEvent.getNewValue();
            if (getCurrentAdapter() == null || !(getCurrentAdapter() instanceof MovieRecyclerViewAdapter)) {
                return;
            }
            String str2 = ((MovieRecyclerViewAdapter) getCurrentAdapter()).locationFilter;
            boolean r1 = false;
            // Null and non-null count as different, so setting or clearing a filter applies; two
            // equal non-null strings leave the adapter untouched.
            if ((str2 == null && str != null) || (str2 != null && str == null)) {
                r1 = true;
            }
            if (r1 || (str2 != null && str != null && !str2.equals(str))) {
                ((MovieRecyclerViewAdapter) getCurrentAdapter()).locationFilter = str;
                getCurrentAdapter().clearCacheEntry(this.currentPage);
                return;
            }
            return;
        }
        // After a delete, the current page and page 1, the all list, are both cleared.
        if ("MOVIE_DELETED".equals(propertyChangeEvent.getPropertyName())) {
            if (getCurrentAdapter() != null) {
                getCurrentAdapter().clearCacheEntry(this.currentPage);
                if (getPageAdapter(1) != null) {
                    getPageAdapter(1).clearCacheEntry(1);
                    return;
                }
                return;
            }
            return;
        }
        if ("MOVIE_LOCATION_CURSOR_REFRESH".equals(propertyChangeEvent.getPropertyName())) {
            if (getCurrentAdapter() != null) {
                getCurrentAdapter().clearCacheEntry(this.currentPage);
                return;
            }
            return;
        }
        if ("VIEWSETTINGS_CHANGED".equals(propertyChangeEvent.getPropertyName())) {
            // Drops every cached adapter, then detaches adapters from the current page and its
            // neighbours, found by view id equal to page index, before reloadPages rebuilds them.
            clearCacheEntry(null);
            if (this.pagerView != null) {
                if (this.pagerView.findViewById(this.currentPage - 1) != null) {
                    ((RecyclerView) this.pagerView.findViewById(this.currentPage - 1)).setAdapter(null);
                }
                if (getCurrentPageView() != null) {
                    ((RecyclerView) getCurrentPageView()).setAdapter(null);
                }
                if (this.pagerView.findViewById(this.currentPage + 1) != null) {
                    ((RecyclerView) this.pagerView.findViewById(this.currentPage + 1)).setAdapter(null);
                }
                reloadPages(true, true);
                return;
            }
            return;
        }
        if ("PROFILE_CHANGED_RECEIVERSWITCH".equals(propertyChangeEvent.getPropertyName())) {
            // Same full cache wipe as a view-settings change, with the reload posted to the UI
            // thread.
            clearCacheEntry(null);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    MoviePagerAdapter.this.reloadPages(true, true);
                }
            });
        }
    }

    /**
     * With no locations yet, 3 pages are assumed: trash, all and one location page. Otherwise 4
     * paths give 6 pages; the pager is notified only when the count actually changes.
     */
    @Override
    public final void updatePageCount() {
        int size;
        // Trash and "all" pages come before one page per location
        if (this.locations != null) {
            size = this.locations.paths.size() + 2;
        } else {
            size = 3;
        }
        if (size != this.pageCount) {
            this.pageCount = size;
            notifyDataSetChanged();
        }
    }

    /**
     * Queues a RecordingsTask scoped to the current page: the trash directory, all movies, the
     * movie directory for page 2, or paths entry page - 2. MovieLinkTask is queued in every case
     * afterwards.
     */
    @Override
    public final void updateMovies(boolean z) {
        if (this.currentPage == 0) {
            String trashDir = EpgController.getOrCreateInstance(this.model.mainActivity).getTrashDir();
            TaskManager.getInstance(this.activity).addTask(new RecordingsTask(4, "Movie Update Trash", trashDir, false));
        } else if (this.currentPage == 1) {
            TaskManager.getInstance(this.activity).addTask(new RecordingsTask(4, "Movie Update All", null, true));
        } else if (this.currentPage == 2) {
            String movieDir = EpgController.getOrCreateInstance(this.model.mainActivity).getMovieDir(true);
            TaskManager.getInstance(this.activity).addTask(new RecordingsTask(4, "Movie Update " + movieDir, movieDir, false));
        } else {
            // Reads a fresh location list from the controller rather than the field; a page beyond
            // its size queues no RecordingsTask.
            PathHistory locations = EpgController.getOrCreateInstance(this.model.mainActivity).getLocations(null, true, false);
            if (locations.paths.size() > this.currentPage - 2) {
                String str = locations.paths.get(this.currentPage - 2);
                TaskManager.getInstance(this.activity).addTask(new RecordingsTask(4, "Movie Update " + str, str, false));
            }
        }
        TaskManager.getInstance(this.activity).addTask(new MovieLinkTask(4, true, true, false));
    }

    @Override
    public final void bindPage(final View view, boolean z, int i, boolean z2) {
        RecyclerView.Adapter adapter;
        // Page 1 uses the search row layout, every other page the plain movie row.
        int i2 = R.layout.listitem_movie;
        if (i == 1) {
            i2 = R.layout.listitem_movie_search;
        }
        final RecyclerView recyclerView = (RecyclerView) view;
        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
        // A view without an adapter reuses the cached one unless z forces a rebuild; the page view
        // is then hidden with visibility 8, View.GONE.
        if (adapter2 == null && adapterCache.containsKey(Integer.valueOf(i)) && !z) {
            adapter = (RecyclerView.Adapter) adapterCache.get(Integer.valueOf(i));
            if (getPageView(i) != null) {
                getPageView(i).setVisibility(8);
            }
        } else {
            adapter = adapter2;
        }
        // An existing adapter saves the view state, closes its cursor and reloads visible rows;
        // otherwise a new adapter with list type "Movies" is created and cached under the page
        // index.
        if (adapter != null && !z) {
            ((StatefulRecyclerView) recyclerView).onSaveInstanceState();
            MovieRecyclerViewAdapter movieRecyclerViewAdapter = (MovieRecyclerViewAdapter) adapter;
            movieRecyclerViewAdapter.closeCursor();
            movieRecyclerViewAdapter.reloadVisible(null, null, z2);
        } else {
            adapter = createAdapter(recyclerView, i, i2, z2, this.activity, this.model, null, "Movies", false, null, this);
            adapterCache.put(Integer.valueOf(i), adapter);
        }
        attachAdapter((EventAdapterBase) adapter, i);
        StatefulLayoutManager statefulLayoutManager = new StatefulLayoutManager(this.activity);
        recyclerView.setLayoutManager(statefulLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(null);
        setupPageView(view, this.pagerView);
        // Checked so repeated binding of the same view doesn't stack extra dividers.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        }
        // When the current adapter sits inside a virtual folder, a bottom chip offering to close
        // it is requested.
        if (getCurrentAdapter() == null || ((MovieRecyclerViewAdapter) getCurrentAdapter()).virtualFolderName == null || this.activity == null) {
            return;
        }
        EpgController.getOrCreateInstance(this.activity).runTask(this.activity.getString(R.string.close_virtual_folder), "SHOW_BOTTOM_CHIP");
    }

    /**
     * An open virtual folder is closed before switching pages; if the newly selected page's
     * adapter has no items, its cache entry is cleared.
     */
    @Override
    public final void selectPage(int i, boolean z) {
        if (getCurrentAdapter() != null && getCurrentAdapter() instanceof MovieRecyclerViewAdapter && ((MovieRecyclerViewAdapter) getCurrentAdapter()).virtualFolderName != null) {
            ((MovieRecyclerViewAdapter) getCurrentAdapter()).closeVirtualFolder();
        }
        super.selectPage(i, z);
        if (getCurrentAdapter() != null && getCurrentAdapter().getCount() == 0) {
            getCurrentAdapter().clearCacheEntry(i);
        }
    }

    @Override
    public final int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Keeps the base selectedIndex and the static currentPage in step; the static value is shared
     * by every instance.
     */
    @Override
    public final void setCurrentPage(int i) {
        this.selectedIndex = i;
        this.currentPage = i;
    }

    @Override
    public final int getEmptyViewId() {
        return R.id.textViewMovieEmpty;
    }

    @Override
    public final int getListViewId() {
        return R.id.ListViewMovies;
    }

    @Override
    public final boolean allowsEmptyPage() {
        return false;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_movie_view;
    }

    /**
     * Nothing is released here; adapters stay in adapterCache for reuse.
     */
    @Override
    public final void onPageDestroyed(int i) {
    }
}
