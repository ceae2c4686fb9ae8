package app.timer;

import app.prefs.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists of the timer screen and the page each one has: timers, AutoTimers (when the AutoTimer plugin is used),
 * finished timers, disabled timers. The list view of a page has the page index as its id, so a list finds out
 * which list it is by comparing its id with {@link #getId(int)}.
 */
public final class TimerListType {

    /**
     * These values are list types, not page indexes. Page order comes only from getTypes.
     */
    public static final int DISABLED = 1;
    public static final int TIMER = 2;
    public static final int AUTOTIMER = 3;
    public static final int FINISHED = 4;

    private TimerListType() {
    }

    /** The list types in page order. */
    public static List<Integer> getTypes() {
        // The list is built anew at each call, so a changed preference shows at once.
        List<Integer> types = new ArrayList<>();
        types.add(TIMER);
        // The AutoTimer page exists only while check_autotimer is on (default true). Without it,
        // FINISHED and DISABLED move up one page.
        if (PreferencesManager.getInstance().getBoolean2("check_autotimer", true)) {
            types.add(AUTOTIMER);
        }
        types.add(FINISHED);
        types.add(DISABLED);
        return types;
    }

    /** Page index of a list type, -1 if the list is not shown. */
    public static int getId(int type) {
        return getTypes().indexOf(type);
    }

    /** List type of a page. */
    public static int getType(int page) {
        List<Integer> types = getTypes();
        // An index out of range falls back to TIMER. For example, with AutoTimers off there are
        // three pages, so page 3 gives TIMER.
        return page >= 0 && page < types.size() ? types.get(page) : TIMER;
    }

    public static int getPageCount() {
        return getTypes().size();
    }
}
