package app.timer;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.decor.BaseAdapterCallback;
import app.model2.EpgEvent;

import java.util.HashMap;

/** Builds the timer list adapters (timer screen, search, detail views, conflict dialog) and keeps the timer screen's. */
public final class AdapterFactory {

    /** The timer screen's list adapters by page, kept while the pages come and go. */
    public static final HashMap<Integer, RecyclerView.Adapter> cache = new HashMap<>();

    private AdapterFactory() {
    }

    /**
     * @param recyclerView the list
     * @param page         page index of the list in its pager (its title and empty view)
     * @param itemLayout   row layout
     * @param reload       load the timers again
     * @param searchQuery  timers whose title matches this, or null
     * @param sortOrder    sort order of the timer lists
     * @param cacheKey     key of the list's stored position
     * @param readOnly     the list keeps no cursor open (dialogs)
     * @param pager        pager holding the list, or null
     * @param timerEntry   the timers conflicting with this one, or null
     * @param filter       the timers overlapping this event, or null
     */
    public static TimerEventAdapter createAdapter(RecyclerView recyclerView, int page, int itemLayout, boolean reload,
                                                  Activity activity, ContentFragment fragment, String searchQuery,
                                                  int sortOrder, String cacheKey, boolean readOnly,
                                                  BaseAdapterCallback pager, EpgEvent timerEntry, EpgEvent filter) {
        // The activity goes in twice, and filter, sortOrder and page sit in other positions than
        // in this method's signature, so keep them matched when either signature changes. Each
        // adapter gets its own TimerDiffCallback. Nothing is put into cache here; the caller does
        // that.
        return new TimerEventAdapter(activity, itemLayout, activity, fragment, recyclerView, searchQuery, filter,
                cacheKey, sortOrder, new TimerDiffCallback(), reload, readOnly, pager, page, timerEntry);
    }
}
