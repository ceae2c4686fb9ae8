package app.alvitra;

import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.core.EpgController;
import app.decor.BasePagerAdapter;
import app.model2.ServiceBouquet;
import app.runnables.BouquetSelectedRunnable;
import app.tasks.BouquetUpdateTask2;
import app.tasks.DataUpdateFinishedTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Pager of the overview: one page per bouquet, each the list of its channels with the events running at the chosen
 * time. Turning the page selects the bouquet.
 */
public final class AlviTraPagerAdapter extends BasePagerAdapter implements PropertyChangeListener {

    /** The lists' adapters by page, kept while the pages come and go. */
    public static final HashMap<Integer, AlviTraAdapter> pageCache = new HashMap<>();

    public final AlviTraFragment overview;
    public List<ServiceBouquet> bouquets = new ArrayList<>();

    public AlviTraPagerAdapter(MainActivity activity, AlviTraFragment overview) {
        super(activity, overview, 0);
        this.overview = overview;
        updatePageCount();
        EpgController.getOrCreateInstance(activity).addPropertyListener(this);
    }

    /** Page of a bouquet, 0 if it is not among the bouquets. */
    public final int indexOfBouquet(ServiceBouquet bouquet) {
        if (bouquet != null && bouquet.id != null) {
            for (int i = 0; i < this.bouquets.size(); i++) {
                if (bouquet.id.equals(this.bouquets.get(i).id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    public final ServiceBouquet getBouquetAt(int position) {
        return position >= 0 && position < this.bouquets.size() ? this.bouquets.get(position) : null;
    }

    @Override
    public final void updatePageCount() {
        // The list is copied, so later changes to the controller's list do not change the pages
        // until the next call.
        List<ServiceBouquet> loaded = EpgController.getOrCreateInstance(this.activity).getBouquets();
        this.bouquets = loaded != null ? new ArrayList<>(loaded) : new ArrayList<ServiceBouquet>();
        // Only a change in the number of bouquets clears the cache and notifies the pager. A list
        // of the same size with other bouquets keeps the cached adapters.
        if (this.bouquets.size() != this.pageCount) {
            this.pageCount = this.bouquets.size();
            clearCache(null);
            notifyDataSetChanged();
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        ServiceBouquet bouquet = getBouquetAt(position);
        if (bouquet == null) {
            return "";
        }
        // title4 is preferred, with getTitle as the fallback.
        return bouquet.title4 != null ? bouquet.title4 : bouquet.getTitle();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_epg_now_view;
    }

    @Override
    public final int getListViewId() {
        return R.id.ListViewEPGNow;
    }

    @Override
    public final int getEmptyViewId() {
        return R.id.textViewEPGNowEmpty;
    }

    @Override
    public final void bindPage(View listView, boolean recreate, int position, boolean reload) {
        RecyclerView recyclerView = (RecyclerView) listView;
        ServiceBouquet bouquet = getBouquetAt(position);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // A list view without an adapter takes the cached one for its position unless recreate is
        // set.
        if (adapter == null && pageCache.containsKey(position) && !recreate) {
            adapter = pageCache.get(position);
            if (getPageView(position) != null) {
                getPageView(position).setVisibility(View.GONE);
            }
        }

        AlviTraAdapter nowAdapter;
        // The adapter is reused only for the very same bouquet object. Otherwise a new one
        // replaces the cache entry for this position.
        if (adapter instanceof AlviTraAdapter && !recreate && ((AlviTraAdapter) adapter).bouquet == bouquet) {
            ((StatefulRecyclerView) recyclerView).onSaveInstanceState();
            nowAdapter = (AlviTraAdapter) adapter;
            // The old cursor is closed before the adapter reloads for the chosen time.
            nowAdapter.closeCursor();
            nowAdapter.setTime(AlviTraFragment.selectedTime);
            nowAdapter.reloadVisible(bouquet, null, reload);
        } else {
            nowAdapter = new AlviTraAdapter(this.activity, R.layout.listitem_event_now, this.overview, recyclerView,
                    bouquet, AlviTraFragment.selectedTime, this, position, reload);
            pageCache.put(position, nowAdapter);
        }

        attachAdapter(nowAdapter, position);
        recyclerView.setLayoutManager(new StatefulLayoutManager(this.activity));
        recyclerView.setAdapter(nowAdapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(null);
        setupPageView(recyclerView, this.pagerView);

        // bindPage can run many times on the same view, so the divider is added only once.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }

        // Row 0 needs no scroll. The saved row is reset to -1 so it applies only once.
        if (position == getCurrentPage() && AlviTraFragment.lastVisiblePosition > 0) {
            recyclerView.scrollToPosition(AlviTraFragment.lastVisiblePosition);
            AlviTraFragment.lastVisiblePosition = -1;
        }
    }

    /** A page was turned to: its bouquet becomes the selected one. */
    @Override
    public final void onPageSelected(int position) {
        ServiceBouquet bouquet = getBouquetAt(position);
        if (bouquet != null && this.overview != null) {
            ServiceBouquet current = this.overview.getBouquet();
            // Compared by id: the bouquet is set and published only when it really changes.
            if (current == null || current.id == null || !current.id.equals(bouquet.id)) {
                this.overview.setBouquet(bouquet);
                EpgController.getOrCreateInstance(this.activity).runTask(bouquet, "EPG_NOW_BOUQUET_SELECTED");
            }
        }
    }

    /** Loads the now/next events of the shown bouquet from the receiver. */
    @Override
    public final void onUpdateRequested(boolean force) {
        ServiceBouquet bouquet = getBouquetAt(getCurrentPage());
        if (bouquet != null) {
            TaskManager.getInstance(this.activity).addTask(
                    new BouquetUpdateTask2("Event update bq " + bouquet.title, bouquet));
        }
        // Added even without a bouquet, so DATA_UPDATE_FINISHED always follows and the fragment
        // hides its refresh indicator.
        TaskManager.getInstance(this.activity)
                .addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", 4, false, -1));
    }

    /** Shows the events running at another time on every page. */
    public final void setTime() {
        // Every cached adapter is dropped so each page queries again for the new time.
        clearCache(null);
        refreshPages(false, true);
    }

    @Override
    public final void clearCache(Integer key) {
        // A null key clears every page, otherwise only that page.
        super.clearCache(key);
        if (key != null) {
            pageCache.remove(key);
        } else {
            pageCache.clear();
        }
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if (this.overview == null) {
            return;
        }
        // While another screen is shown, data changes are only noted: the overview loads again when it returns
        boolean shown = this.overview.isTopFragmentCompatible() && matchesPage(AlviTraFragment.class.getName());

        String name = evt.getPropertyName();
        if ("EVENTLIST_NOW_NEXT".equals(name) || "REFRESH_EPG_ROWS".equals(name) || "DATA_UPDATE_FINISHED".equals(name)
                || "TIMER_DATA_AVAILABLE".equals(name) || "TIMER_REMOVED".equals(name)
                || "TIMER_STATE_CHANGED".equals(name) || "TIMER_CONTENT_CHANGED".equals(name)) {
            if (!shown) {
                AlviTraFragment.pendingPlainRefresh = true;
                return;
            }
            this.activity.runOnUiThread(new BouquetSelectedRunnable(this, evt, 0));
        } else if ("CLEAR_LIST_CACHE".equals(name)) {
            Object value = evt.getNewValue();
            // The page number follows the first underscore: "AlviTra_3" clears page 3. A value
            // with no underscore or no number after it changes nothing.
            if (value instanceof String && ((String) value).startsWith("AlviTra")) {
                try {
                    clearCache(Integer.valueOf(((String) value).substring(((String) value).indexOf("_") + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
        } else if ("BOUQUET_DATA_AVAILABLE".equals(name) || "BOUQUET_DATA_CHANGED".equals(name)) {
            // While hidden this is only noted; onResume then rebuilds the pages.
            if (!shown) {
                AlviTraFragment.pendingServiceRefresh = true;
                return;
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePageCount();
                    refreshPages(false, true);
                }
            });
        } else if ("VIEWSETTINGS_CHANGED".equals(name)) {
            // Only the cache is cleared here; the fragment rebuilds the views for this event.
            clearCache(null);
        }
    }
}
