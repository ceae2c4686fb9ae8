package app.timer;

import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.core.EpgController;
import app.decor.BasePagerAdapter;
import app.decor.EventAdapterBase;
import app.runnables.BouquetSelectedRunnable;
import app.tasks.RefreshAutoTimerTask;
import app.tasks.TaskManager;
import app.tasks.TimerUpdateTask;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

/** Pager of the timer screen: one page per list of {@link TimerListType}, titled with the list's size. */
public final class TimerPagerAdapter extends BasePagerAdapter implements PropertyChangeListener {

    /** Page shown when the timer screen opens. */
    public static int startPage = 0;

    public final TimerFragment timerFragment;
    /** Number of entries of each list type, as the lists report it. */
    public final HashMap<Integer, Integer> counts = new HashMap<>();

    public TimerPagerAdapter(MainActivity activity, TimerFragment fragment) {
        // The pager opens on the page shown last, which is kept in the static startPage.
        super(activity, fragment, startPage);
        this.timerFragment = fragment;
        updatePageCount();
        // From here on the adapter receives the controller's events through propertyChange.
        EpgController.getOrCreateInstance(activity).addPropertyListener(this);
    }

    @Override
    public final void updatePageCount() {
        int count = TimerListType.getPageCount();
        // Notifies only on a real change. Turning check_autotimer off, for example, takes 4 pages
        // to 3.
        if (count != this.pageCount) {
            this.pageCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        int type = TimerListType.getType(position);
        String title;
        if (type == TimerListType.AUTOTIMER) {
            title = this.activity.getString(R.string.tab_autotimer);
        } else if (type == TimerListType.FINISHED) {
            title = this.activity.getString(R.string.tab_timer_finished);
        } else if (type == TimerListType.DISABLED) {
            title = this.activity.getString(R.string.tab_timer_disabled);
        } else {
            title = this.activity.getString(R.string.tab_timer);
        }
        // There is no count until the list reports one. Then the title is followed by its count,
        // e.g. " (12)".
        Integer count = this.counts.get(type);
        return count != null ? title + " (" + count + ")" : title;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_timer_view;
    }

    @Override
    public final int getListViewId() {
        return R.id.ListViewTimer;
    }

    @Override
    public final int getEmptyViewId() {
        return R.id.textViewTimerEmpty;
    }

    @Override
    public final void bindPage(View listView, boolean recreate, int position, boolean reload) {
        RecyclerView recyclerView = (RecyclerView) listView;
        int type = TimerListType.getType(position);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // A list view without an adapter takes the cached one for its page, unless recreate asks
        // for a new one.
        if (adapter == null && AdapterFactory.cache.containsKey(position) && !recreate) {
            adapter = AdapterFactory.cache.get(position);
            if (getPageView(position) != null) {
                getPageView(position).setVisibility(View.GONE);
            }
        }

        if (adapter != null && !recreate) {
            ((StatefulRecyclerView) recyclerView).onSaveInstanceState();
            EventAdapterBase listAdapter = (EventAdapterBase) adapter;
            // The kept adapter's cursor is closed before refreshAll loads the list again.
            listAdapter.closeCursor();
            listAdapter.refreshAll(reload);
        } else if (type == TimerListType.AUTOTIMER) {
            adapter = new AutoTimerAdapter(this.activity, R.layout.listitem_searchrequest, this.activity, this.timerFragment,
                    recyclerView, new ExtendedTimerDiffCallback(), this, position);
            // Adapters are cached by page index, not list type, so the cache holds only while the
            // page order stays the same. clearCache drops the entries.
            AdapterFactory.cache.put(position, adapter);
        } else {
            adapter = AdapterFactory.createAdapter(recyclerView, position, R.layout.listitem_event_search, reload,
                    this.activity, this.timerFragment, null, TimerFragment.currentPage, "Timer", false, this, null, null);
            AdapterFactory.cache.put(position, adapter);
        }

        attachAdapter((EventAdapterBase) adapter, position);
        // A new layout manager is set on every bind.
        recyclerView.setLayoutManager(new StatefulLayoutManager(this.activity));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(null);
        setupPageView(recyclerView, this.pagerView);

        // The same RecyclerView can be bound many times, so the divider is added only once.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }
    }

    /** The timer screen opens on the page shown last. */
    @Override
    public final void onPageSelected(int position) {
        startPage = position;
    }

    /** Loads the timers (and AutoTimers) from the receiver. */
    @Override
    public final void onUpdateRequested(boolean force) {
        // Priority 4 is NORMAL in Priorities.
        TaskManager.getInstance(this.activity).addTask(new TimerUpdateTask(4));
        // AutoTimers are loaded only while their page is shown.
        if (TimerListType.getId(TimerListType.AUTOTIMER) >= 0) {
            TaskManager.getInstance(this.activity).addTask(new RefreshAutoTimerTask(false));
        }
    }

    @Override
    public final void clearCache(Integer key) {
        // The base class clears its part first. A null key clears every page.
        super.clearCache(key);
        if (key != null) {
            AdapterFactory.cache.remove(key);
        } else {
            AdapterFactory.cache.clear();
        }
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Events are dropped while the timer screen is not on top. Counts sent in that time are
        // not kept, so titles keep their old numbers.
        if (this.timerFragment == null || !this.timerFragment.isTopFragmentCompatible()) {
            return;
        }

        String name = evt.getPropertyName();
        if ("TIMER_COUNT_TIMER".equals(name) || "TIMER_COUNT_AUTOTIMER".equals(name)
                || "TIMER_COUNT_FINISHED".equals(name) || "TIMER_COUNT_DISABLED".equals(name)) {
            // TIMER_COUNT_TIMER is the fall-through case and maps to TIMER.
            int type = "TIMER_COUNT_AUTOTIMER".equals(name) ? TimerListType.AUTOTIMER
                    : "TIMER_COUNT_FINISHED".equals(name) ? TimerListType.FINISHED
                    : "TIMER_COUNT_DISABLED".equals(name) ? TimerListType.DISABLED : TimerListType.TIMER;
            // A value that is not an Integer leaves the count and the titles as they are.
            if (evt.getNewValue() instanceof Integer) {
                this.counts.put(type, (Integer) evt.getNewValue());
                this.timerFragment.refreshPageIndicator();
            }
        } else if ("TIMER_DATA_AVAILABLE".equals(name) || "TIMER_REMOVED".equals(name)
                || "TIMER_STATE_CHANGED".equals(name) || "TIMER_CONTENT_CHANGED".equals(name)
                || "AUTOTIMER_DATA_AVAILABLE".equals(name) || "AUTOTIMER_REMOVED".equals(name)
                || "AUTOTIMER_CONTENT_CHANGED".equals(name)) {
            if (!matchesPage(TimerFragment.class.getName())) {
                return;
            }
            // The lists are updated on the UI thread, with the page shown when the event came.
            this.activity.runOnUiThread(new BouquetSelectedRunnable(this, evt, getCurrentPage()));
        } else if ("CLEAR_LIST_CACHE".equals(name)) {
            Object value = evt.getNewValue();
            if (value instanceof String && (((String) value).startsWith("Timer") || ((String) value).startsWith("AutoTimer"))) {
                try {
                    // The page index follows the first '_': "Timer_2" clears page 2 and
                    // "AutoTimer_1" clears page 1. A value without '_', such as "Timer", parses as
                    // text, throws, and is ignored.
                    clearCache(Integer.valueOf(((String) value).substring(((String) value).indexOf("_") + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
        } else if ("VIEWSETTINGS_CHANGED".equals(name)) {
            // Every page's adapter is dropped, so the next bind builds new ones with the new view
            // settings.
            clearCache(null);
        }
    }
}
