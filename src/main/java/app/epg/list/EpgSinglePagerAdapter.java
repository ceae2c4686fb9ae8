/*
 * Feeds a pager with one page per service of the fragment's bouquet. bindPage binds each page, a
 * RecyclerView, to an EpgSingleAdapter2 that is cached in the static adapterCache by page index
 * and reused unless recreation is forced. The constructor registers for controller property
 * events, and propertyChange turns them into reloads, cache clears or page rebuilds, posting view
 * work to the UI thread. The static pageId holds the current page for all instances;
 * setCurrentPage writes it and getCurrentPage reads it.
 */
package app.epg.list;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.runnables.BouquetSelectedRunnable;

import app.decor.BaseEventAdapter2;
import app.decor.BasePagerAdapter;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.DataUpdateFinishedTask;
import app.tasks.DataUpdateTask;
import app.tasks.TaskManager;

/**
 * Adapter class for ViewPager component. Can be used to toggle between all services of a selected
 * bouquet.
 */
public final class EpgSinglePagerAdapter extends BasePagerAdapter implements PropertyChangeListener {

  /**
   * Current page ID.
   */
  public static int pageId;

  /**
   * Static adapter cache, keyed by page index.
   */
  public static final HashMap<Integer, EpgSingleAdapter2> adapterCache =
      new HashMap<Integer, EpgSingleAdapter2>();

  /**
   * Currently used service bouquet.
   */
  public ServiceBouquet bouquet;

  /**
   * Owning fragment.
   */
  public final EpgSingleFragment state;

  /**
   * Class constructor.
   *
   * @param parentActivity parent context
   * @param singleFragment current single EPG fragment
   */
  public EpgSinglePagerAdapter(MainActivity parentActivity, EpgSingleFragment singleFragment) {
    // The static pageId handed to the base class is the value left by any earlier instance, 0 at
    // first.
    super(parentActivity, singleFragment, pageId);
    this.state = singleFragment;
    // Needs state.getBouquet() to be non-null already, since updatePageCount dereferences it.
    updatePageCount();
    EpgController.getOrCreateInstance(parentActivity).addPropertyListener(this);
  }

  /**
   * Finds and returns the page index for a specified service entry.
   *
   * @param service service entry to use
   * @return page index, or null if no page shows the service
   */
  public final Integer findPageIndex(final ServiceEntry service) {
    // The returned index counts entries in the pages map's iteration order. A match needs non-null
    // references on both sides that are equal; a null service or reference never matches.
    int i = 0;
    for (Map.Entry entry : this.pages.entrySet()) {
      final ServiceEntry otherEntry = ((EpgSingleAdapter2) entry.getValue()).currentService;
      if ((service != null && service.getReference() != null) && (otherEntry != null
          && otherEntry.getReference() != null) && service.getReference()
          .equals(otherEntry.getReference())) {
        return i;
      }
      i++;
    }
    return null;
  }

  @Override
  public void onUpdateRequested(boolean forceUpdate) {
    // Does nothing unless forceUpdate is set. When the controller reports isZapOrExtra, the
    // service update is skipped but DataUpdateFinishedTask is still queued.
    if (forceUpdate) {
      if (!EpgController.getOrCreateInstance(activity).isZapOrExtra()) {
        final TaskManager mTaskManager = TaskManager.getInstance(activity);
        // With no selected service, the task name is just "EPG Update " and the task gets a null
        // service.
        final DataUpdateTask task =
            new DataUpdateTask("EPG Update " + ((this.state.getService() != null) ?
                this.state.getService().serviceName2 : ""), 4,
                this.state.getService(), false, false, false, true, true);
        mTaskManager.addTask(task);
      }

      TaskManager.getInstance(this.activity)
          .addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", 4, false, -1));
    }
  }

  @Override
  public void clearCache(Integer group) {
    super.clearCache(group);
    // A null group clears every cached adapter; an index clears only that page's adapter.
    if (group != null) {
      adapterCache.remove(group);
    } else {
      adapterCache.clear();
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // The title is the service name at position; it is an empty string when the bouquet is null or
    // that slot holds null.
    ServiceBouquet currentBouquet = this.state.getBouquet();
    if (currentBouquet != null) {
      currentBouquet.loadServices();
      if (currentBouquet.services != null) {
        currentBouquet.loadServices();
        if (currentBouquet.services.get(position) != null) {
          currentBouquet.loadServices();
          return ((ServiceEntry) currentBouquet.services.get(position)).serviceName2;
        }
      }
    }
    return "";
  }

  @Override
  public int getLayoutId() {
    final PreferencesManager preferences = PreferencesManager.init(this.activity);
    // The same "use_cardview" preference chooses the row layout in bindPage.
    if (preferences.getBoolean2("use_cardview", false)) {
      return R.layout.fragment_epg_single_view_cards;
    }
    return R.layout.fragment_epg_single_view;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Events are ignored unless the fragment is the top fragment.
    if (this.state == null || !this.state.isTopFragmentCompatible()) {
      return;
    }

    if ("EPG_SINGLE_SERVICE_SELECTED".equals(evt.getPropertyName())) {
      // A specific TV service has been picked
      ServiceEntry entry = (ServiceEntry) evt.getNewValue();
      // The fragment's service is set on the thread that fired the event; only the cursor refresh
      // of the current page is posted to the UI thread.
      this.state.setService(entry);

      this.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (getCurrentAdapter() != null) {
            getCurrentAdapter().refreshCursor(pageId);
          }
        }
      });
    } else if ("CLEAR_LIST_CACHE".equals(evt.getPropertyName())) {
      // The value is expected as "EPGSingle_<index>": the text after the first underscore is
      // parsed as a page index, so "EPGSingle_3" clears page 3. A value without an integer there
      // makes Integer.valueOf throw NumberFormatException.
      if (evt.getNewValue() != null && ((String) evt.getNewValue()).startsWith("EPGSingle")) {
        clearCache(Integer.valueOf(((String) evt.getNewValue()).substring(((String) evt
            .getNewValue()).indexOf("_") + 1)));
      }
    } else if ("FILTER_SINGLEEPG_CHANGED".equals(evt.getPropertyName())) {
      // Filter changed, refresh everything
      this.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          updateAdapters(true);
        }
      });
    } else if ("EPG_SINGLE_DATA_AVAILABLE".equals(evt.getPropertyName())
        || "TIMER_DATA_AVAILABLE".equals(evt.getPropertyName()) || "TIMER_REMOVED".equals(
        evt.getPropertyName()) || "TIMER_STATE_CHANGED".equals(evt.getPropertyName()) || "TIMER_CONTENT_CHANGED".equals(evt.getPropertyName())) {
      // Data and timer events refresh only when the pager shows this fragment's class;
      // BouquetSelectedRunnable does the refresh on the UI thread.
      if (!matchesPage(EpgSingleFragment.class.getName())) {
        return;
      }

      this.activity.runOnUiThread(new BouquetSelectedRunnable(this, evt, 4));
    } else if ("VIEWSETTINGS_CHANGED".equals(evt.getPropertyName())) {
      // On a view-settings change, all cached adapters are dropped. The current page and its
      // neighbours, found by ids pageId - 1 and pageId + 1, are detached from their adapters so
      // refreshPages builds new ones rather than reusing them.
      clearCache(null);
      // Set currently used page adapters to null
      if (this.pagerView != null) {
        if (this.pagerView != null && this.pagerView.findViewById(pageId - 1) != null) {
          ((RecyclerView) this.pagerView.findViewById(pageId - 1)).setAdapter(null);
        }

        if (this.getCurrentPageView() != null) {
          ((RecyclerView) this.getCurrentPageView()).setAdapter(null);
        }

        if (this.pagerView != null && this.pagerView.findViewById(pageId + 1) != null) {
          ((RecyclerView) this.pagerView.findViewById(pageId + 1)).setAdapter(null);
        }
        refreshPages(true, true);
      }
    }
  }

  @Override
  public void onPageSelected(int position) {
    EpgController controller = EpgController.getOrCreateInstance(this.activity);
    ServiceBouquet currentBouquet = this.state.getBouquet();
    currentBouquet.loadServices();
    // Passes the selected page's service under the name "EPG_SINGLE_SERVICE_SELECTED"; a position
    // past the end passes null.
    controller.runTask((currentBouquet.services.size() > position)
            ? (ServiceEntry) currentBouquet.services.get(position) : null,
            "EPG_SINGLE_SERVICE_SELECTED");
  }

  @Override
  public void updatePageCount() {
    ServiceBouquet currentBouquet = this.state.getBouquet();
    currentBouquet.loadServices();
    int size = currentBouquet.services.size();
    // notifyDataSetChanged runs only when the count differs, so an unchanged bouquet triggers no
    // pager refresh.
    if (size != this.pageCount) {
      this.pageCount = size;
      notifyDataSetChanged();
    }
  }

  @SuppressLint("ResourceType")
  @Override public final void bindPage(final View currentView,
                                            final boolean forceRecreate, final int idx,
                                            final boolean updateAdapter) {

    // The view's id serves as the service index. An id out of range falls back to the first
    // service, and an empty bouquet gives null.
    ServiceEntry currentService;
    ServiceBouquet currentBouquet = this.state.getBouquet();
    currentBouquet.loadServices();
    if (currentBouquet.services.size() > currentView.getId()) {
      ServiceBouquet serviceBouquet = this.state.getBouquet();
      serviceBouquet.loadServices();
      currentService = (ServiceEntry) serviceBouquet.services.get(currentView.getId());
    } else {
      ServiceBouquet serviceBouquet = this.state.getBouquet();
      serviceBouquet.loadServices();
      if (serviceBouquet.services.size() > 0) {
        ServiceBouquet firstBouquet = this.state.getBouquet();
        firstBouquet.loadServices();
        currentService = (ServiceEntry) firstBouquet.services.get(0);
      } else {
        currentService = null;
      }
    }

    final int layoutResId =
        PreferencesManager.init(this.activity).getBoolean2("use_cardview", false)
            ? R.layout.listitem_event_single_cards : R.layout.listitem_event_single;

    final RecyclerView recyclerView = (RecyclerView) currentView;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();

    final ServiceBouquet newBouquet = this.state.getBouquet();
    final ServiceBouquet oldBouquet = this.bouquet;

    // Cached adapters are keyed by index alone, so switching to a bouquet with a different id
    // clears the whole cache; otherwise index 2 would reuse an adapter built for another bouquet's
    // third service.
    if (oldBouquet != null && !oldBouquet.id.equals(newBouquet.id)) {
      this.clearCache(null);
    }
    this.bouquet = newBouquet;

    // The adapter already on the view is preferred; failing that, the cached one for idx is used
    // unless forceRecreate is set.
    if (adapter == null) {
      if (adapterCache.containsKey(idx) && !forceRecreate) {
        adapter = adapterCache.get(idx);

        if (this.getPageView(idx) != null) {
          this.getPageView(idx).setVisibility(View.GONE);
        }
      }
    }

    // Reuse saves the RecyclerView state, closes the old cursor and reloads for the current
    // service. With forceRecreate or no adapter, a new one is built and replaces the cache entry
    // for idx.
    if (adapter != null && !forceRecreate) {
      ((StatefulRecyclerView) recyclerView).onSaveInstanceState();
      BaseEventAdapter2 myAdapter = (EpgSingleAdapter2) adapter;
      myAdapter.closeCursor();
      myAdapter.reloadVisible(this.state.getBouquet(), currentService, updateAdapter);
    } else {
      // Create adapter
      EpgSingleAdapter2 newAdapter = new EpgSingleAdapter2(activity, layoutResId, activity,
          currentService, state.getBouquet(), state, recyclerView, new EventDiffCallback(),
          updateAdapter, this, idx);
      adapterCache.put(idx, newAdapter);
      adapter = newAdapter;
    }

    EpgSingleAdapter2 singleAdapter = (EpgSingleAdapter2) adapter;
    attachAdapter(singleAdapter, idx);

    // A fresh layout manager is set on every bind, and item animations are turned off.
    recyclerView.setLayoutManager(new StatefulLayoutManager(activity));
    recyclerView.setAdapter(singleAdapter);
    recyclerView.setHasFixedSize(false);
    recyclerView.setItemAnimator(null);
    super.setupPageView(recyclerView, this.pagerView);
    // The card layout removes divider decorations. The list layout adds a divider only when none
    // exists, so repeated binds do not stack dividers.
    if (PreferencesManager.init(activity).getBoolean2("use_cardview", false)) {
      //When using cardviews, we need to remove the separators
      for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
        recyclerView.removeItemDecorationAt(i);
      }
    } else if (recyclerView.getItemDecorationCount() == 0) {
      recyclerView.addItemDecoration(
              new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
    }
  }

  @Override public int getEmptyViewId() {
    return R.id.textViewEPGSingleEmpty;
  }

  @Override public int getListViewId() {
    return R.id.ListViewEPGSingle;
  }

  @Override
  public void setCurrentPage(int pageId) {
    // Updates both the instance selectedIndex and the static pageId, which getCurrentPage returns
    // and the next constructed pager starts from.
    this.selectedIndex = pageId;
    EpgSinglePagerAdapter.pageId = pageId;
  }

  @Override
  public int getCurrentPage() {
    return pageId;
  }

  @Override
  public boolean isRetainable() {
    return false;
  }
}
