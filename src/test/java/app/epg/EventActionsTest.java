package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import androidtv.CompanionStandIn;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.decor.BaseEventAdapter2;
import app.model2.ServiceEntry;
import app.detail.EventDetailFragment;
import app.epg.list.EpgSingleFragment;
import app.prefs.PreferencesManager;
import app.search.MenuModel;
import de.zenrotec.dreamepg.premium.R;

/**
 * Event details and the actions on events (jobs.md §2.3), from the single channel EPG of Das Erste HD against the
 * receiver stand-in: the screens shown and the apps the actions hand on to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EventActionsTest extends EpgScreenTestBase {

    /**
     * Set by openTheChannelEpg, which every test calls first; list() and adapter() read through it
     * and fail before that.
     */
    private EpgSingleFragment single;

    /** D1: a click on an event opens its details with title, time, channel and description. */
    @Test
    public void clickedEventShowsItsDetails() {
        openTheChannelEpg();
        // getChildAt counts the rows laid out now, not adapter positions, so 0 is the first
        // visible row.
        View row = list().getChildAt(0);
        // Read before the click, so the wait below can tell that this event's details are shown
        // and not an earlier one's.
        String title = text(row, R.id.eventNameLabel);
        row.performClick();
        // The wait covers the view and its title as well as the fragment type, since text() reads
        // from the laid-out view.
        waitFor(() -> currentFragment() instanceof EventDetailFragment && currentFragment().getView() != null
                && title.equals(text(currentFragment().getView(), R.id.textViewEventTitle)));
        View detail = currentFragment().getView();
        assertTrue(text(detail, R.id.textViewEventService).startsWith("Das Erste HD, "));
        assertTrue(text(detail, R.id.textViewEventTime), text(detail, R.id.textViewEventTime).matches(".*\\d\\d:\\d\\d.*"));
        assertTrue(text(detail, R.id.textViewDescription), text(detail, R.id.textViewDescription).length() > 10);
    }

    /** D2: a long press starts the selection; clicks add events, "select all" takes every event of the list. */
    @Test
    public void eventsAreSelectedInTheActionMode() {
        openTheChannelEpg();
        // The long press starts the selection with row 0, and the click adds row 1, which makes
        // the 2 below.
        list().getChildAt(0).performLongClick();
        idle(50);
        list().getChildAt(1).performClick();
        idle(50);
        BaseEventAdapter2<?> adapter = adapter();
        assertEquals(2, adapter.selectedEvents.size());
        assertEquals("2 " + activity.getString(R.string.selected), adapter.actionMode.getTitle().toString());

        pickAction(R.id.menu_select_all);
        // More selected events than laid-out rows shows that "select all" took the adapter's
        // events, not only the visible ones.
        waitFor(() -> adapter.selectedEvents.size() > list().getChildCount());
        // The count comes through the app's own connection from the receiver, so list and receiver
        // must agree.
        int events = receiverEventCount();
        assertEquals(events, adapter.selectedEvents.size());
    }

    /** D3: "share" hands the event's title, time and description to the share chooser. */
    @Test
    public void sharedEventGoesToTheChooser() {
        openTheChannelEpg();
        String title = select(0);
        pickAction(R.id.menu_share);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + "\n"));
    }

    /** D4: "add to calendar" hands the event with its begin and end to the calendar. */
    @Test
    public void eventIsAddedToTheCalendar() {
        openTheChannelEpg();
        String title = select(1);
        pickAction(R.id.menu_calendar);
        Intent insert = nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(title, insert.getStringExtra(CalendarContract.Events.TITLE));
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        long end = insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
        // begin may lie up to 86400000 ms (24 h) before now, and end must follow begin.
        assertTrue(begin > System.currentTimeMillis() - 86400000L && end > begin);
    }

    /** D5: the web search of the title opens the search page with the title in it. */
    @Test
    public void titleIsLookedUpOnTheWeb() {
        openTheChannelEpg();
        String title = select(0);
        pickAction(R.id.menu_searchgoogle);
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // getQueryParameter decodes "q", so the title must match as plain text.
        assertEquals(title, view.getData().getQueryParameter("q"));
    }

    /** D6: "search repeats" lists every showing of the event's title. */
    @Test
    public void repeatsOfAnEventAreListed() {
        openTheChannelEpg();
        String title = select(0);
        pickAction(R.id.menu_searchevent);
        // Both the page view and a non-empty title column are awaited; the column reads empty
        // until the hits arrive.
        waitFor(() -> currentFragment() instanceof MenuModel
                && ((MenuModel) currentFragment()).pagerAdapter.getCurrentPageView() != null
                && !column(((MenuModel) currentFragment()).pagerAdapter.getCurrentPageView(), R.id.eventNameLabel).isEmpty());
        List<String> found = column(((MenuModel) currentFragment()).pagerAdapter.getCurrentPageView(), R.id.eventNameLabel);
        // More than one hit shows that repeats were found, not only the selected event.
        assertTrue(found.size() > 1);
        for (String t : found) {
            assertEquals(title, t);
        }
    }

    /** Z12: "stream to" the Android TV the wizard stored sends it PLAY_SVC with the channel and its running event. */
    @Test
    public void runningEventIsStreamedToTheAndroidTv() throws Exception {
        PreferencesManager.getInstance().putString("DEVICES_INSTALLED", "127.0.0.1");
        PreferencesManager.getInstance().putString("DEVICES_INSTALLED_NAMES", "Android/Fire TV");
        try (CompanionStandIn tv = CompanionStandIn.start(EpgController.getRemotePort(app))) {
            openTheChannelEpg();
            String title = select(0);
            pickAction(4000);
            waitFor(() -> !tv.posts.isEmpty());
            Map<String, String> play = tv.posts.get(0);
            assertEquals("PLAY_SVC", play.get("action"));
            assertEquals(DAS_ERSTE, play.get("svcref"));
            assertEquals(title, play.get("event_title"));
            // event_start is in seconds and event_duration in minutes; start 1000 and duration 90
            // give 1,000,000 ms and an end of 6,400,000 ms.
            long start = Long.parseLong(play.get("event_start")) * 1000;
            long end = start + Long.parseLong(play.get("event_duration")) * 60000;
            // Row 0 must be the running event: begun by now and not yet ended.
            assertTrue(start <= System.currentTimeMillis() && end > System.currentTimeMillis());
        }
    }

    private void openTheChannelEpg() {
        loadEpg();
        openMain();
        openDrawerItem(1);
        single = (EpgSingleFragment) currentFragment();
        // At least three rows, since the tests address rows 0 and 1 directly.
        waitFor(() -> list() != null && list().getChildCount() >= 3);
    }

    private RecyclerView list() {
        // The pager's current page is the RecyclerView of the channel's events.
        return (RecyclerView) single.singlePagerAdapter.getCurrentPageView();
    }

    private BaseEventAdapter2<?> adapter() {
        return (BaseEventAdapter2<?>) list().getAdapter();
    }

    /** Selects a row with a long press; returns its title. */
    private String select(int index) {
        View row = list().getChildAt(index);
        row.performLongClick();
        idle(50);
        // Without an action mode the long press did not start the selection, and pickAction could
        // not find its menu.
        assertNotNull(adapter().actionMode);
        return text(row, R.id.eventNameLabel);
    }

    /** Picks an entry of the action bar of the selection. */
    private void pickAction(int menuId) {
        BaseEventAdapter2<?> adapter = adapter();
        MenuItem item = adapter.actionMode.getMenu().findItem(menuId);
        assertNotNull(item);
        // The adapter's callback is called directly, as a tap on the action bar entry would; the
        // id must be in the mode's menu.
        adapter.actionModeCallback.onActionItemClicked(adapter.actionMode, item);
        idle(100);
    }

    /** Events of Das Erste HD from now on in the receiver's EPG. */
    private int receiverEventCount() {
        ServiceEntry service = new ServiceEntry();
        service.setReference(DAS_ERSTE);
        // The receiver's own count, taken apart from the list on screen.
        return DreamEpgConnection.getInstance().getEventsForService(service, false, false).size();
    }
}
