/*
 * Shows search results in a tabbed pager: timers at 0, EPG at 1, movies at 2 and services at 3, or
 * only two pages when restricted or locked. The constructor registers the adapter as a controller
 * property listener. Count events then fill the static per-tab counters, refresh the tab titles
 * and bump updateCount, and updateSearchState reports completion once enough count events have
 * arrived. bindPage reuses or builds one list adapter per page position, using a static cache
 * chosen by subclass type.
 */
package app.search;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.decor.BaseEventAdapter2;
import app.decor.BaseListAdapter;
import app.decor.BasePagerAdapter;
import app.detail.DetailPager;
import app.model.MoviePagerAdapter;
import app.model2.EpgEvent;
import app.model2.NumberValue;
import app.timer.AdapterFactory;
import app.timer.TimerDetailPager;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class SearchPagerAdapter extends BasePagerAdapter implements PropertyChangeListener
{
	/**
	 * These hit counters are static, so every pager instance shares them and reads the latest
	 * values in getPageTitle and updateSearchState.
	 */
	public static int epgSearchCount = 0;
	public static int timerSearchCount = 0;
	public static int servicesSearchCount = 0;
	public static int movieSearchCount = 0;

	/**
	 * Counts count events since the last completion report; updateSearchState resets it to 0 once
	 * its threshold is reached.
	 */
	public int updateCount = 0;
	/**
	 * Holds the largest timer, EPG or movie count seen so far; services counts never raise it.
	 */
	public int maxResultCount = 0;
	public static int defaultPage = 1;
	/**
	 * A value of -1 means no override, so getDefaultPage falls back to defaultPage.
	 */
	public static int defaultPageOverride = -1;
	
	/**
	 * When set, the next bindPage empties the cache and rebuilds that page's adapter, then clears
	 * the flag.
	 */
	public static boolean clearPending;
	/**
	 * Maps page positions to adapters for pagers that are neither DetailPager nor
	 * TimerDetailPager.
	 */
	public static final HashMap<Integer, RecyclerView.Adapter> adapterCache = new HashMap<>();

	public final boolean isRestricted;
	public final boolean isLocked;
	public final String searchTag;
	public final ContentFragment searchHost;
	public int selectedCount = 0;

	public SearchPagerAdapter(MainActivity activity, ContentFragment fragment, String extSearchTag)
	{
		// The start page comes from the same override-or-default rule as getDefaultPage.
		super(activity, fragment, defaultPageOverride == -1 ? defaultPage : defaultPageOverride);

		searchHost = fragment;
		isRestricted = EpgController.getOrCreateInstance(e).dvbPlayer;
		isLocked = EpgController.getOrCreateInstance(e).isZapOrExtra();
		searchTag = extSearchTag;
		// Sets pageCount to 2 or 4 before the first bind, since the restriction flags are known
		// only now.
		refreshLayoutMode();
		EpgController.getOrCreateInstance(activity).addPropertyListener(this);
	}

	public final void updateSearchState()
	{
		// report finished searches and switch to a tab with results
		if (updateCount == 1 && this instanceof TimerDetailPager)
		{
			EpgController.getOrCreateInstance(e).runTask(maxResultCount, "TIMER_SEARCH_COMPLETED");
			updateCount = 0;
		}
		else if (updateCount == 3 && isSearchPrimary() || updateCount == 1 && isSearchPrimary() && (isRestricted || isLocked))
		{
			// A positive maximum with an empty selected tab still yields a selectedCount of 1, so
			// the selected tab is not treated as empty.
			if (selectedCount == 0 && maxResultCount > 0)
				selectedCount = 1;

			EpgController.getOrCreateInstance(e).runTask(maxResultCount, "SEARCH_COMPLETED");
			updateCount = 0;
		}
		else if (updateCount == 4 && !isSearchPrimary())
		{
			updateCount = 0;
			// Once all four counts have arrived with no EPG hits, the pager jumps to the first
			// non-empty tab, checking movies, then timers, then services.
			if (epgSearchCount == 0)
			{
				if (movieSearchCount > 0)
					pagerView.setCurrentItem(2);
				else if (timerSearchCount > 0)
					pagerView.setCurrentItem(0);
				else if (servicesSearchCount > 0)
					pagerView.setCurrentItem(3);
			}
		}
	}

	@Override
	public final int getListViewId()
	{
		return R.id.ListViewSearch;
	}
	
	@Override
	public int getEmptyViewId()
	{
		return R.id.textViewSearchEmpty;
	}

	public BaseEventAdapter2 createAdapter(RecyclerView list, int pos)
	{
		// In restricted or locked mode the services and timer indices are both 0, so the services
		// branch, checked first, wins for page 0.
		BaseEventAdapter2 adapter = null;
		if (pos == getEpgPageIndex())
		{
			SearchRequestItemCallback diffCallback = new SearchRequestItemCallback();
			boolean titleOnly = EventSearchAdapter.titleOnly;
			// The diff callback and this pager are handed to the adapter. The string key is built
			// as the prefix plus getPagerKey().
			adapter = new EventSearchAdapter(e, e, searchHost, list, searchTag, getSearchFilter(), supportsDetail(), isServicesMode(), isChannelMode(), isSearchPrimary(), "SearchEPG" + getPagerKey(), diffCallback, this, pos);
		}
		else if (pos == getServicesPageIndex())
		{
			SearchRequestContentCallback diffCallback = new SearchRequestContentCallback();
			adapter = new ServiceSearchAdapter(e, e, searchHost, list, searchTag, isServicesMode(), "Services" + getPagerKey(), diffCallback, this, pos);
		}
		else if (pos == getTimerPageIndex())
			adapter = AdapterFactory.createAdapter(list, pos, R.layout.listitem_event_search, false, e, searchHost, searchTag, 0, "SearchTimer" + getPagerKey(), isSearchPrimary(), this, null, getTimerFilter());
		else if (pos == getMoviePageIndex())
			return MoviePagerAdapter.createAdapter(list, pos, getMovieLayout(), false, e, searchHost, searchTag, "SearchMovies" + getPagerKey(), isSearchPrimary(), getSearchFilter(), this);

		return adapter;
	}

	public String getEpgTitle()
	{
		return e.getString(R.string.tab_epg);
	}

	public int getServicesPageIndex()
	{
		// With only two pages, services moves to index 0, next to EPG at 1.
		return isRestricted || isLocked ? 0 : 3;
	}

	public int getEpgPageIndex()
	{
		return 1;
	}

	public int getMoviePageIndex()
	{
		return 2;
	}

	public int getTimerPageIndex()
	{
		return 0;
	}

	@Override
	public final boolean isRetainable()
	{
		return false;
	}

	@Override
	public final void clearCache(Integer key)
	{
		super.clearCache(key);
		// Selects the static cache that matches the runtime subclass. A null key empties the whole
		// map, and any other key drops one page position.
		Map currentCache = this instanceof DetailPager ? DetailPager.cache : (this instanceof TimerDetailPager ? TimerDetailPager.cache : adapterCache);
		if (key != null)
			currentCache.remove(key);
		else
			currentCache.clear();
	}
	
	@Override
	public final CharSequence getPageTitle(int pos)
	{
		// The primary pager keeps the count on the same line, while other pagers wrap it, for
		// example "EPG\n(5)".
		String suff = isSearchPrimary() ? " " : "\n";
		if (pos == getEpgPageIndex())
			return getEpgTitle() + suff + "(" + epgSearchCount + ")";
		else if (pos == getServicesPageIndex())
			return e.getString(R.string.tab_services) + suff + "(" + servicesSearchCount + ")";
		else if (pos == getTimerPageIndex() && !isRestricted && !isLocked)
			return e.getString(getTimerTitleRes()) + suff + "(" + timerSearchCount + ")";
		else if (pos == getMoviePageIndex() && !isRestricted && !isLocked)
			return e.getString(R.string.tab_movies) + suff + "(" + movieSearchCount + ")";

		return "";
	}

	@Override
	public final void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		// Events are ignored unless the host fragment exists and reports itself top-compatible.
		if (searchHost == null || !searchHost.isTopFragmentCompatible())
			return;

		if ("TIMER_COUNT_SEARCH".equals(evt.getPropertyName()))
		{
			timerSearchCount = (int) evt.getNewValue();
			searchHost.refreshPageIndicator();
			updateCount++;

			if (timerSearchCount > maxResultCount)
				maxResultCount = timerSearchCount;
			
			// selectedCount tracks the count of whichever tab is the default page; here timers sit
			// at 0.
			if (getDefaultPage() == 0)
				selectedCount = timerSearchCount;
			
			updateSearchState();
		}
		else if ("EPG_SEARCH_COUNT".equals(evt.getPropertyName()))
		{
			epgSearchCount = (int) evt.getNewValue();
			searchHost.refreshPageIndicator();
			updateCount++;

			if (epgSearchCount > maxResultCount)
				maxResultCount = epgSearchCount;

			if (getDefaultPage() == getEpgPageIndex())
				selectedCount = epgSearchCount;
			
			updateSearchState();
		}
		else if ("CLEAR_LIST_CACHE".equals(evt.getPropertyName()))
		{
			// Detail pagers clear their whole cache. Other pagers only react to values starting
			// with "Search", taking the integer after the first underscore as the page key; for
			// example "SearchEPG_1" clears position 1.
			if (this instanceof DetailPager || this instanceof TimerDetailPager)
				clearCache(null);
			else if (evt.getNewValue() != null && ((String)evt.getNewValue()).startsWith("Search"))
				clearCache(Integer.valueOf(((String)evt.getNewValue()).substring(((String)evt.getNewValue()).indexOf("_") + 1)));
		}
		else if ("MOVIE_SEARCH_COUNT".equals(evt.getPropertyName()))
		{
			// Movie counts arrive wrapped in a NumberValue whose position holds the count.
			movieSearchCount = ((NumberValue)evt.getNewValue()).position;
			searchHost.refreshPageIndicator();
			updateCount++;

			if (movieSearchCount > maxResultCount)
				maxResultCount = movieSearchCount;
			
			if (getDefaultPage() == 2)
				selectedCount = movieSearchCount;
			
			updateSearchState();
		}
		else if ("SERVICES_SEARCH_COUNT".equals(evt.getPropertyName()))
		{
			// A services count updates its tab title and updateCount, but not maxResultCount or
			// selectedCount.
			servicesSearchCount = (int) evt.getNewValue();
			searchHost.refreshPageIndicator();
			updateCount++;

			updateSearchState();
		}
		else if ("FILTER_SEARCH_CHANGED".equals(evt.getPropertyName()))
		{
			// The filter refresh touches views, so it is posted to the UI thread.
			e.runOnUiThread(new Runnable()
			{
				public void run()
				{
					refreshFilter(true);
				}
			});
		}
		else if ("TIMER_DATA_AVAILABLE".equals(evt.getPropertyName()) //
				|| "TIMER_REMOVED".equals(evt.getPropertyName()) //
				|| "TIMER_STATE_CHANGED".equals(evt.getPropertyName()) //
				|| "TIMER_CONTENT_CHANGED".equals(evt.getPropertyName()) //
				|| "MOVIE_DELETED".equals(evt.getPropertyName()) && e != null)
		{
			// Timer and movie changes refresh the active adapter's default page on the UI thread.
			e.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (getActiveAdapter() != null)
						getActiveAdapter().refreshPage(getDefaultPage());
				}
			});
		}
	}

	@Override
	public void onTabSelected(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
		// Because defaultPage is set here, the check below is true only when an override other
		// than -1 points to a different page.
		defaultPage = selectedIndex;

		EpgController.getOrCreateInstance(e).runTask(selectedIndex, "DETAIL_CLICKED");
		if (getDefaultPage() != selectedIndex)
		{
			if (selectedIndex == 0)
			{
				selectedCount = timerSearchCount;
				if (selectedCount == 0 && maxResultCount > 0)
					selectedCount = 1;

				EpgController.getOrCreateInstance(e).runTask(maxResultCount, "SEARCH_COMPLETED");
			}
			else if (selectedIndex == getEpgPageIndex())
			{
				selectedCount = epgSearchCount;
				if (selectedCount == 0 && maxResultCount > 0)
					selectedCount = 1;

				EpgController.getOrCreateInstance(e).runTask(maxResultCount, "SEARCH_COMPLETED");
			}
			else if (selectedIndex == 2)
			{
				selectedCount = movieSearchCount;
				if (selectedCount == 0 && maxResultCount > 0)
					selectedCount = 1;

				EpgController.getOrCreateInstance(e).runTask(maxResultCount, "SEARCH_COMPLETED");
			}
		}
	}

	@Override
	public final int getLayoutId()
	{
		return R.layout.fragment_search_view;
	}

	@Override
	public final void refreshLayoutMode()
	{
		int newLayoutMode = getLayoutMode();
		// pageCount follows getLayoutMode, and the view pager is notified only when the number
		// actually changes.
		if (newLayoutMode != pageCount)
		{
			pageCount = newLayoutMode;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public final void bindPage(View view, boolean isRefresh, int pos, boolean keepSelection)
	{
		RecyclerView list = (RecyclerView) view;
		boolean forceReCreate = isRefresh;
		RecyclerView.Adapter adapter = list.getAdapter();
		// Detail pagers clear their cache and rebuild on every bind, so they never reuse a cached
		// adapter.
		if (clearPending || this instanceof DetailPager || this instanceof TimerDetailPager)
		{
			clearCache(null);
			forceReCreate = true;
			clearPending = false;
		}

		if (this instanceof DetailPager)
		{
			// A cached adapter is used only when the list has none attached and no rebuild is
			// forced.
			if (adapter == null && DetailPager.cache.containsKey(pos) && !forceReCreate)
			{
				adapter = (RecyclerView.Adapter) DetailPager.cache.get(pos);
				findPageView(pos);
			}
			if (adapter == null || forceReCreate)
			{
				adapter = createAdapter(list, pos);
				DetailPager.cache.put(pos, adapter);
			}
			else
			{
				if (!forceReCreate)
				{
					((StatefulRecyclerView) list).onSaveInstanceState();

					BaseListAdapter baseAdapter = (BaseListAdapter) adapter;
					baseAdapter.closeCursor();
					// A reused detail adapter closes its cursor before reloading everything,
					// keeping the selection if asked.
					baseAdapter.refreshAll(keepSelection);
				}
			}
		}
		else if (this instanceof TimerDetailPager)
		{
			if (adapter == null && TimerDetailPager.cache.containsKey(pos) && !forceReCreate)
			{
				adapter = (RecyclerView.Adapter) TimerDetailPager.cache.get(pos);
				findPageView(pos);
			}
			if (adapter == null || forceReCreate)
			{
				adapter = createAdapter(list, pos);
				TimerDetailPager.cache.put(pos, adapter);
			}
			else
			{
				if (!forceReCreate)
				{
					((StatefulRecyclerView) list).onSaveInstanceState();

					BaseListAdapter baseAdapter = (BaseListAdapter) adapter;
					baseAdapter.closeCursor();
					baseAdapter.refreshAll(keepSelection);
				}
			}
		}
		else
		{
			if (adapter == null && adapterCache.containsKey(pos) && !forceReCreate)
			{
				adapter = adapterCache.get(pos);
				// findPageView is called twice, and the view it returns is hidden when the adapter
				// comes from the cache.
				if (findPageView(pos) != null)
					findPageView(pos).setVisibility(View.GONE);
			}
			if (adapter == null || forceReCreate)
			{
				adapter = createAdapter(list, pos);
				adapterCache.put(pos, adapter);
			}
			else
			{
				if (!forceReCreate)
				{
					((StatefulRecyclerView) list).onSaveInstanceState();
					((BaseListAdapter) adapter).refreshAll(keepSelection);
				}
			}
		}

		BaseListAdapter baseAdapter = (BaseListAdapter) adapter;
		
		baseAdapter.setFilterText(searchTag);
		configureAdapter(baseAdapter, pos);
		// A new layout manager is set on every bind, even when the adapter is reused.
		list.setLayoutManager(new StatefulLayoutManager(e));
		list.setAdapter(adapter);
		list.setHasFixedSize(false);
		list.setItemAnimator(null);
		attachPage(view, pagerView);
		
		// The divider is added only once per list, because repeated binds would otherwise stack
		// decorations.
		if (list.getItemDecorationCount() == 0)
			list.addItemDecoration(createItemDecoration(list));
	}

	@NonNull
	public RecyclerView.ItemDecoration createItemDecoration(RecyclerView list)
	{
		return new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL);
	}
	
	public int getTimerTitleRes()
	{
		return R.string.tab_timer;
	}

	public int getMovieLayout()
	{
		return R.layout.listitem_movie_search;
	}

	public int getLayoutMode()
	{
		// This is the page count used by refreshLayoutMode: two pages when restricted or locked,
		// otherwise four.
		return isRestricted || isLocked ? 2 : 4;
	}

	public EpgEvent getSearchFilter()
	{
		return null;
	}
	
	public EpgEvent getTimerFilter()
	{
		return null;
	}
	
	public String getPagerKey()
	{
		return "SearchPager";
	}
	
	public boolean supportsDetail()
	{
		// These hooks key off DetailPager. A detail pager loses the detail action but switches on
		// the services, channel and primary-search behaviour.
		return !(this instanceof DetailPager);
	}

	public boolean isServicesMode()
	{
		return this instanceof DetailPager;
	}

	public boolean isChannelMode()
	{
		return this instanceof DetailPager;
	}

	public boolean isSearchPrimary()
	{
		return this instanceof DetailPager;
	}

	@Override
	public int getDefaultPage()
	{
		// A non-negative override takes precedence over the shared defaultPage that onTabSelected
		// updates.
		return defaultPageOverride == -1 ? defaultPage : defaultPageOverride;
	}
}
