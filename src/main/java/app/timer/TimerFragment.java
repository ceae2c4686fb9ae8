/*
 * The timer screen: a ViewPager driven by TimerPagerAdapter with a title indicator, plus floating
 * buttons for adding a timer or, when enabled, an auto-timer. It can post a delayed auto-timer
 * refresh once per fragment instance. Static flags set by the edit screens (reloadOnResume,
 * pendingTimer, TimerEditFragment.timerConflictChecked, AutoTimerEditFragment2.isLocked) decide in
 * onViewCreated which view reopens. The static currentPage records the selected page, which
 * getPageType returns and which sets the TimerEventAdapter sort order.
 */
package app.timer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

import java.util.Date;
import java.util.List;

import app.prefs.PreferencesManager;
import app.autotimer.AutoTimerEditFragment2;
import app.tasks.RefreshAutoTimerTask;
import app.tasks.TaskManager;
import app.ContentFragment;
import app.core.EpgController;
import app.model2.EpgEvent;

public final class TimerFragment extends ContentFragment
{
    /**
     * When set, the next onViewCreated clears it and shows pendingTimer in detail, if one exists.
     */
    public static boolean reloadOnResume = false;
    public static EpgEvent pendingTimer = null;
    public View rootView;
    public TimerPagerAdapter pagerAdapter = null;
    /**
     * Static, so the last selected page outlives this fragment instance.
     */
    public static int currentPage;
    /**
     * Per instance, so a newly created fragment may post the refresh again.
     */
    public boolean autoUpdateStarted;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_timer, container, false);

        // Must run first, because pageIndicator is used right below.
        setPageIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_timer));
        ViewPager pager = rootView.findViewById(R.id.viewpager_timer);

        pagerAdapter = new TimerPagerAdapter(mainActivity, this);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Nothing to do
            }

            @Override
            public final void onPageSelected(int pos)
            {
                // User page changes pass true to selectPage. The initial selection below passes
                // false.
                TimerFragment.this.pagerAdapter.selectPage(pos, true);
            }

            @Override
            public final void onPageScrollStateChanged(int pos)
            {
                // Nothing to do
            }
        });

        // The start page is selected on the adapter before it is attached to the pager, then
        // shown.
        this.pagerAdapter.selectPage(TimerPagerAdapter.startPage, false);
        pager.setAdapter(this.pagerAdapter);
        pager.setCurrentItem(TimerPagerAdapter.startPage);

        FloatingActionMenu menu = rootView.findViewById(R.id.fab_menu);

        rootView.findViewById(R.id.fab_timer_add).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                EpgEvent result = new EpgEvent();
                // A new timer starts with both start and end set to the current time.
                result.setStart(new Date());
                result.setEnd(new Date());
                showTimerEditor(mainActivity, true, result);

            }
        });

        // Defaults to true. When off, the auto-timer button is hidden rather than given a
        // listener.
        boolean showAutotimer = PreferencesManager.init(mainActivity).getBoolean2("check_autotimer", true);
        View autoTimerAdd = rootView.findViewById(R.id.fab_autotimer_add);
        if (showAutotimer)
        {
            autoTimerAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View v)
                {
                    showAutoTimerEditor(mainActivity, null, true, false);
                }
            });
        }
        else
            autoTimerAdd.setVisibility(View.GONE);

        // Bind the title indicator to the view pager.
        pageIndicator.setViewPager(pager);

        boolean autoUpdate = PreferencesManager.init(mainActivity).getBoolean2("check_timer_autoupdate", true);

        if (autoUpdate)
        {
            // The refresh is posted only when auto-update is on, the build is not legacy, alarms
            // are not suspended and it has not been posted yet by this instance. It runs 5000 ms
            // later and also needs "check_autotimer".
            if (!EpgController.getOrCreateInstance(mainActivity).isLegacyBuild && !EpgController.getOrCreateInstance(mainActivity).alarmsSuspended)
            {
                if (!autoUpdateStarted)
                {
                    autoUpdateStarted = true;
                    if (PreferencesManager.init(mainActivity).getBoolean2("check_autotimer", true))
                        TaskManager.getInstance(mainActivity).postTaskDelayed(new RefreshAutoTimerTask(false), 5000);
                }
            }
        }

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // An inactive page refreshes all pages. Otherwise reload updates the adapters.
        if (!isPageActive())
        {
            // Just reload all pages
            if (pagerAdapter != null)
                pagerAdapter.refreshPages(false, true);
        }
        else
            reload();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Layout handling is switched back on both here and after view state is restored.
        if (pageIndicator != null)
            pageIndicator.ignoreLayout = false;
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        if (pageIndicator != null)
        {
            pageIndicator.ignoreLayout = false;

            // The restored indicator is moved to TimerPagerAdapter.startPage.
            pageIndicator.setCurrentItem(TimerPagerAdapter.startPage);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Only one case runs, in this order of priority. Each flag is cleared before the view
        // reopens, so it reopens once. reloadOnResume is cleared even when pendingTimer is null.
        if (reloadOnResume)
        {
            reloadOnResume = false;

            if (pendingTimer!=null)
                showDetailEpgView(mainActivity, pendingTimer, null, null, false, false);
        }
        else if (TimerEditFragment.timerConflictChecked)
        {
            TimerEditFragment.timerConflictChecked = false;
            // Reopens the timer editor with the timer and the new-timer flag left by
            // TimerEditFragment.
            showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.currentTimer);
        }
        else if (AutoTimerEditFragment2.isLocked)
        {
            AutoTimerEditFragment2.isLocked = false;
            showAutoTimerEditor(mainActivity, AutoTimerEditFragment2.currentTimer, AutoTimerEditFragment2.isReadOnly, false);
        }
    }

    @Override
    public final void reload()
    {
        this.pagerAdapter.updateAdapters(true);
    }

    @Override
    public final void onPageSelected2(int position)
    {
        // Stored statically first, so getPageType reports the new page even when there is no
        // current adapter.
        currentPage = position;

        if (this.pagerAdapter.getCurrentAdapter() != null)
        {
            // For a TimerEventAdapter the page position doubles as its sort order. The pages are
            // then refreshed.
            if (this.pagerAdapter.getCurrentAdapter() instanceof TimerEventAdapter)
                ((TimerEventAdapter) this.pagerAdapter.getCurrentAdapter()).sortOrder = position;

            this.pagerAdapter.refreshPages(false, true);
        }
    }

    @Override
    public final void onActionDone()
    {
        // Delegates to the pager adapter, as AutoTimerClickListener relies on before it opens the
        // editor.
        this.pagerAdapter.notifyActionDone();
    }

    @Override
    public final EpgEvent getCurrentEvent()
    {
        return pagerAdapter.getCurrentEvent();
    }

    @Override
    public final List<EpgEvent> getEvents()
    {
        return pagerAdapter.getEvents();
    }

    @Override
    public final String getTitle()
    {
        return mainActivity.getString(R.string.tab_timer);
    }

    @Override
    public final int getPageType()
    {
        return currentPage;
    }

    @Override
    public final View getContentView()
    {
        return rootView;
    }
}
