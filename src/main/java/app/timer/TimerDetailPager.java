/*
 * A search pager bound to one timer. The timer is both the search filter and the timer filter, and
 * only the timer page (index 0) and the repeats title are configured, with the EPG, movie and
 * services page indexes set to -1. The selected tab is kept in the static selectedRepeat and
 * becomes the default page next time, while onTabSelected keeps the shared search default page
 * unchanged.
 */
package app.timer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.detail.ItemDivider;
import app.decor.BaseEventAdapter2;
import app.search.SearchPagerAdapter;
import app.ContentFragment;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;

import java.util.HashMap;

public final class TimerDetailPager extends SearchPagerAdapter
{
    public final EpgEvent timer;
    /**
     * Static, so every instance shares it. It starts at 1 and is returned by getDefaultPage.
     */
    public static int selectedRepeat = 1;
    public static final HashMap cache = new HashMap();

    public TimerDetailPager(MainActivity activity, ContentFragment controller, EpgEvent timer)
    {
        super(activity, controller, null);
        this.timer = timer;
    }

    @Override
    public final int getLayoutMode()
    {
        return 1;
    }

    @Override
    public final boolean isChannelMode()
    {
        return true;
    }

    @Override
    public final boolean isSearchPrimary()
    {
        return true;
    }

    @Override
    public final boolean isServicesMode()
    {
        return true;
    }

    @Override
    public final boolean supportsDetail()
    {
        return false;
    }

    @Override
    public final EpgEvent getSearchFilter()
    {
        return timer;
    }

    @Override
    public final String getPagerKey()
    {
        return "DetailPager";
    }

    @Override
    public final int getMovieLayout()
    {
        return R.layout.listitem_movie_details;
    }

    @Override
    public final int getEmptyViewId()
    {
        return R.id.textViewSearchEmpty;
    }

    @Override
    public final int getEpgPageIndex()
    {
        return -1;
    }

    @Override
    public final EpgEvent getTimerFilter()
    {
        return timer;
    }

    @Override
    public final int getDefaultPage()
    {
        return selectedRepeat;
    }

    @Override
    public final int getTimerTitleRes()
    {
        return R.string.overlapping_timer;
    }

    @Override
    public final int getTimerPageIndex()
    {
        return 0;
    }

    @Override
    public final int getMoviePageIndex()
    {
        return -1;
    }

    @Override
    public final int getServicesPageIndex()
    {
        return -1;
    }

    @Override
    public final String getEpgTitle()
    {
        return activity.getString(R.string.repeats);
    }

    @Override
    public final BaseEventAdapter2 createAdapter(RecyclerView listView, int type)
    {
        // The list must be a StatefulRecyclerView. Its state saving is turned off before the base
        // class builds the adapter.
        StatefulRecyclerView rv = (StatefulRecyclerView)listView;
        rv.setSaveState(false);
        return super.createAdapter(listView, type);
    }

    @Override
    public final void onTabSelected(int position)
    {
        // Selecting a repeat tab must not change the shared default page
        int override = SearchPagerAdapter.defaultPageOverride;
        // Works out what the shared default would resolve to: the override unless it is -1, else
        // defaultPage. With an override of -1 and defaultPage 2, selecting tab 0 leaves
        // defaultPage at 2 and sets selectedRepeat to 0.
        int page = override == -1 ? SearchPagerAdapter.defaultPage : override;
        super.onTabSelected(position);
        selectedRepeat = position;
        SearchPagerAdapter.defaultPage = page;
    }

    @NonNull
    @Override
    public final RecyclerView.ItemDecoration createItemDecoration(RecyclerView list)
    {
        // Each list in this pager gets an ItemDivider built from the list's own context.
        return new ItemDivider(list.getContext());
    }
}
