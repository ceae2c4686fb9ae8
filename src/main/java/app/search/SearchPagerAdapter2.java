/*
 * Drives the paged search screen. The constructor registers with the controller as a property
 * listener, reads the list of search requests and sets the page count to one more than their
 * number. bindPage builds a request-list adapter for page 0 and an EventSearchListAdapter for
 * every later page, and stores each with the base class. propertyChange reacts to search-request
 * and timer events by saving the current list position and refreshing pages. setSelectedPage keeps
 * a static selected index shared across instances and switches the fab icon.
 */
package app.search;

import android.view.View;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.core.EpgController;
import app.decor.BaseAdapterCallback;
import app.detail.EventDetailFragment;
import app.epg.list.EpgSingleFragment;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Pager adapter of the search view: the first page lists all search requests,
 * every further page shows the events found for one search request.
 */
public final class SearchPagerAdapter2 extends BaseAdapterCallback implements PropertyChangeListener {

  /**
   * Static, so the last selected page outlives this adapter and becomes the initial page of the
   * next one through the base constructor.
   */
  public static int selectedPage = 0;
  public final PlayerOverlayFragment fragment;
  /**
   * Assigned once in the constructor from readAutoTimers. Entries are cast to SearchQuery, and
   * page n maps to element n-1.
   */
  public final ArrayList searchRequests;

  public SearchPagerAdapter2(MainActivity context, PlayerOverlayFragment fragment) {
    super(context, fragment, selectedPage);
    this.fragment = fragment;
    // Registers this adapter so that propertyChange receives search-request and timer events from
    // the controller.
    EpgController.getOrCreateInstance(context).addPropertyListener(this);
    this.searchRequests = EpgController.getOrCreateInstance(context).database.readAutoTimers();

    // One extra page holds the list of all requests. For example, three requests give four pages.
    updateCount();
  }

  @Override
  public int getEmptyViewId() {
    return R.id.textViewSearchRequestEmpty;
  }


  @Override
  public int getListViewId() {
    return R.id.ListViewSearchRequest;
  }

  public CharSequence getPageTitle(int position) {
    if (position == 0) {
      return this.activity.getString(R.string.sr_all);
    }

    // For example, position 2 returns the title of the second request, which is at element 1.
    return ((SearchQuery) this.searchRequests.get(position - 1)).title3;
  }

  public int getSelectedPage() {
    return selectedPage;
  }

  public void onPageScrolled(int i) {
  }

  public void clearCache(Integer index) {
    // Clears the base cache with null whatever index is passed.
    super.clearCache(null);
  }

  public void setSelectedPage(int position) {
    this.selectedIndex = position;

    // Compared before selectedPage is overwritten below, so the options menu is rebuilt only when
    // the page really changes.
    if (selectedPage != position) {
      this.activity.invalidateOptionsMenu();
    }

    selectedPage = position;

    // Adopt fab button
    if (this.fragment != null) {
      FloatingActionButton fab = this.fragment.fab;
      if (fab != null) {

        // Page 0, the request list, shows the add icon. Every request page shows the edit icon.
        if (position == 0) {
          fab.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_fab_add));
        } else {
          fab.setImageDrawable(EpgController.getOrCreateInstance(this.activity).getThemeDrawable(R.attr.icon_fab_edit));
        }
      }
    }
  }

  public void updateCount() {
    int count = this.searchRequests.size() + 1;
    // The page set is rebuilt only when the count differs, avoiding needless notifications.
    if (count != SearchPagerAdapter2.this.pageCount) {
      SearchPagerAdapter2.this.pageCount = count;
      SearchPagerAdapter2.this.notifyDataSetChanged();
    }
  }

  public boolean isLazy() {
    return false;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    if ("SEARCHREQUEST_CHANGED".equals(evt.getPropertyName())) {

      if (evt.getNewValue() != null && evt.getNewValue() instanceof SearchQuery) {
        // A SearchQuery payload is stored in EventDetailFragment's static currentEvent before the
        // pages refresh.
        EventDetailFragment.currentEvent = (SearchQuery) evt.getNewValue();
      }

      refreshPages(true, false);
    } else if ("TIMER_DATA_AVAILABLE".equals(evt.getPropertyName())) {
      // Posted to the UI thread because it reads the list view and refreshes pages. The other
      // timer events below do the same work on the calling thread.
      this.activity.runOnUiThread(new Runnable() {
        public void run() {
          // Nothing happens while there is no fragment or no current page fragment.
          if (fragment != null && getCurrentFragment() != null) {
            // Save position of list to bundle state
            fragment.savePosition(getCurrentFragment().getListView(),
                getCurrentFragment().getFilterKey());
            refreshPages(false, true);

            // After the refresh, the controller is told that refreshing finished, keyed by
            // EpgSingleFragment's class string.
            EpgController.getOrCreateInstance(SearchPagerAdapter2.this.activity).runTask(
                EpgSingleFragment.class.toString(), "REFRESH_FINISHED");
          }
        }
      });
    } else if ("TIMER_REMOVED".equals(evt.getPropertyName()) || "TIMER_STATE_CHANGED".equals(evt.getPropertyName())
        || "TIMER_CONTENT_CHANGED".equals(evt.getPropertyName())) {
      if (this.fragment != null && getCurrentFragment() != null) {
        // Save position of list to bundle state
        fragment.savePosition(getCurrentFragment().getListView(),
            getCurrentFragment().getFilterKey());
        refreshPages(false, true);

        EpgController.getOrCreateInstance(SearchPagerAdapter2.this.activity).runTask(
            EpgSingleFragment.class.toString(), "REFRESH_FINISHED");
      }
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_searchrequest_view;
  }

  @Override
  public void bindPage(View layout, boolean background, int index, boolean firstPage) {
    // Index 0 gets the request list. Index n gets the results of request n-1 with filter key
    // "SEARCH"+n; for example, index 2 uses "SEARCH2" and the second request. Distinct keys keep
    // saved scroll positions apart per page.
    if (index == 0) {
      SearchRequestListAdapter adapter = new SearchRequestListAdapter(this.activity, new String[0], new int[0],
          this.activity, this.fragment, layout, this, index);
      storeAdapter(adapter, index);
      ((ListView) layout).setAdapter(adapter);
    } else {
      EventSearchListAdapter adapter = new EventSearchListAdapter(this.activity, new String[0], new int[0],
          this.activity, this.fragment, layout, (SearchQuery) this.searchRequests.get(index - 1), "SEARCH"
          + index, this, index, SearchRequestDetailFragment.sortOrder, null);
      storeAdapter(adapter, index);
      ((ListView) layout).setAdapter(adapter);
    }

  }

  @Override
  public boolean hasFab() {
    // Returns false, although setSelectedPage still changes the fab icon when the fragment has
    // one.
    return false;
  }
}
