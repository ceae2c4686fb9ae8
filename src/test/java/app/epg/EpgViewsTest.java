package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import android.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.shadows.ShadowPopupMenu;
import app.epg.list.EpgSingleFragment;
import app.model2.EpgEvent;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import epg.magazine.HourEventList;
import epg.timeline.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.AppUnderTest;
import app.alvitra.AlviTraFragment;
import app.prefs.PreferencesManager;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.premium.R;

import static org.robolectric.Shadows.shadowOf;

/** The EPG views (jobs.md §2.2) against the receiver stand-in: what their lists show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EpgViewsTest extends EpgScreenTestBase {

    /** E1: the overview has a page per bouquet; turning to the next page shows its channels with now and next. */
    @Test
    public void overviewShowsEachBouquetOnItsPage() {
        loadEpg();
        openMain();
        AlviTraFragment overview = (AlviTraFragment) currentFragment();
        // Four picons show that the first bouquet's page is built and filled.
        waitFor(() -> column(overview.pagerAdapter.getCurrentPageView(), R.id.buttonPicon).size() == 4);
        ((ViewPager) overview.getView().findViewById(R.id.viewpager_now)).setCurrentItem(1);
        waitFor(() -> List.of("phoenix HD", "Das Erste HD")
                .equals(column(overview.pagerAdapter.getCurrentPageView(), R.id.buttonPicon)));
        assertEquals("Nachrichten", text(overview.getView(), R.id.textview_bouquet));
        List<String> now = column(overview.pagerAdapter.getCurrentPageView(), R.id.eventNameLabel);
        // The first row's "now" title begins with its channel's name.
        assertTrue(now.toString(), now.get(0).startsWith("phoenix"));
        for (String next : column(overview.pagerAdapter.getCurrentPageView(), R.id.textViewTitleNext)) {
            // Each "next" entry reads as "HH:MM title".
            assertTrue(next, next.matches("\\d\\d:\\d\\d .+"));
        }
    }

    /** E5: refreshing the overview with "update bouquet" loads the bouquet's EPG from the receiver. */
    @Test
    public void refreshLoadsTheBouquetsEpg() {
        openMain();
        AlviTraFragment overview = (AlviTraFragment) currentFragment();
        // The page exists before any EPG is loaded. The refresh below fills it.
        waitFor(() -> overview.pagerAdapter.getCurrentPageView() instanceof RecyclerView);
        // Shown in rows whose channel has no EPG yet. The final wait needs it gone from all four
        // rows.
        String noData = activity.getString(R.string.no_epg_data);
        pick(R.id.menu_load);
        confirm();
        // The app only asks for the service. runUpdate then runs it as the system would.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), update.getComponent().getClassName());
        runUpdate(update);
        waitFor(() -> column(overview.pagerAdapter.getCurrentPageView(), R.id.eventNameLabel).size() == 4
                && !column(overview.pagerAdapter.getCurrentPageView(), R.id.eventNameLabel).contains(noData));
    }

    /** E2: the single channel EPG lists the events of one channel; swiping shows the next channel's. */
    @Test
    public void singleEpgListsAChannelsEventsAndSwipesToTheNext() {
        loadEpg();
        openMain();
        openDrawerItem(1);
        EpgSingleFragment single = (EpgSingleFragment) currentFragment();
        // At least three titles mean the page has loaded events.
        waitFor(() -> titles(single.singlePagerAdapter.getCurrentPageView()).size() >= 3);
        assertEquals("Das Erste HD", single.servicesTextView.getText().toString());
        // Only the membership of titles is checked, not their order or count.
        assertTrue(DAS_ERSTE_TITLES.containsAll(titles(single.singlePagerAdapter.getCurrentPageView())));

        single.pager.setCurrentItem(1);
        waitFor(() -> "ZDF HD".equals(single.servicesTextView.getText().toString())
                && titles(single.singlePagerAdapter.getCurrentPageView()).size() >= 3);
        assertTrue(ZDF_TITLES.containsAll(titles(single.singlePagerAdapter.getCurrentPageView())));
    }

    /** E6: the third sort order of the single channel EPG lists each title of the channel once, by title. */
    @Test
    public void singleEpgSortedByTitleListsEachTitleOnce() {
        loadEpg();
        openMain();
        openDrawerItem(1);
        EpgSingleFragment single = (EpgSingleFragment) currentFragment();
        waitFor(() -> titles(single.singlePagerAdapter.getCurrentPageView()).size() >= 3);
        pick(R.id.menu_sort);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the third item; the popup is never shown on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        // Title order, with each title once.
        waitFor(() -> List.of("Brisant", "Sportschau", "Tagesschau", "Tagesthemen", "Tatort")
                .equals(titles(single.singlePagerAdapter.getCurrentPageView())));
    }

    /** E3: the timeline has a row per channel of the bouquet, filled with the channel's events. */
    @Test
    public void timelineShowsTheChannelsWithTheirEvents() {
        loadEpg();
        openMain();
        openDrawerItem(2);
        // Five rows include the marker row. The marker has no events, so it is left out of the
        // "all filled" check.
        waitFor(() -> DreamTimelineView.channels.size() == 5 && DreamTimelineView.channels.stream()
                .filter(row -> !row.query.equals("Kultur")).allMatch(row -> !row.items.isEmpty()));
        List<String> names = new ArrayList<>();
        for (ContextHolder row : DreamTimelineView.channels) {
            names.add(row.query);
        }
        assertEquals(List.of("Das Erste HD", "ZDF HD", "Kultur", "arte HD", "3sat HD"), names); // with the marker
        for (EpgEvent event : DreamTimelineView.channels.get(0).items) {
            assertTrue(event.getTitle(), DAS_ERSTE_TITLES.contains(event.getTitle()));
        }
    }

    /** E4: the magazine has a column per channel of the bouquet, filled with the channel's events. */
    @Test
    public void magazineShowsTheChannelsWithTheirEvents() {
        loadEpg();
        openMain();
        openDrawerItem(3);
        // On a timeout the message lists each column with its event count, the selected bouquet
        // and the active_bq setting.
        AppUnderTest.waitFor(() -> DreamMagazineView.channelColumns.size() == 4
                && DreamMagazineView.channelColumns.stream().allMatch(column -> !column.events.isEmpty()), 40000,
                () -> DreamMagazineView.channelColumns.stream().map(column -> column.tag + ": " + column.events.size()).toList()
                        + " for " + (DreamMagazineView.selectedBouquet != null ? DreamMagazineView.selectedBouquet.title4 : null)
                        + ", active_bq " + PreferencesManager.getInstance().getString2("active_bq", "-"));
        List<String> names = new ArrayList<>();
        for (HourEventList column : DreamMagazineView.channelColumns) {
            names.add(column.tag);
        }
        // Unlike the timeline, the magazine has no column for the marker.
        assertEquals(List.of("Das Erste HD", "ZDF HD", "arte HD", "3sat HD"), names);
        for (EpgEvent event : DreamMagazineView.channelColumns.get(1).events) {
            assertTrue(event.getTitle(), ZDF_TITLES.contains(event.getTitle()));
        }
    }

    /** E7: the bouquet picked in the bouquet sheet of the overview is shown. */
    @Test
    public void bouquetPickedInTheSheetIsShown() {
        loadEpg();
        openMain();
        AlviTraFragment overview = (AlviTraFragment) currentFragment();
        waitFor(() -> column(overview.pagerAdapter.getCurrentPageView(), R.id.buttonPicon).size() == 4);
        overview.bouquetLabel.performClick();
        waitFor(() -> overview.bouquetSheet.getView() != null
                && rowWithText(overview.bouquetSheet.getView().findViewById(R.id.ListViewBouquets), R.id.bouquetText, "Nachrichten") != null);
        rowWithText(overview.bouquetSheet.getView().findViewById(R.id.ListViewBouquets), R.id.bouquetText, "Nachrichten").performClick();
        waitFor(() -> List.of("phoenix HD", "Das Erste HD")
                .equals(column(overview.pagerAdapter.getCurrentPageView(), R.id.buttonPicon)));
        assertEquals("Nachrichten", text(overview.getView(), R.id.textview_bouquet));
    }

    /** E7: the time picked in the time sheet of the overview is shown with the events running then. */
    @Test
    public void timePickedInTheSheetShowsTheEventsThen() {
        loadEpg();
        openMain();
        AlviTraFragment overview = (AlviTraFragment) currentFragment();
        waitFor(() -> column(overview.pagerAdapter.getCurrentPageView(), R.id.buttonPicon).size() == 4);
        overview.timeLabel.performClick();
        waitFor(() -> overview.timeSheet.getView() != null
                && ((RecyclerView) overview.timeSheet.getView().findViewById(R.id.ListViewTime)).getChildCount() > 2);
        RecyclerView times = overview.timeSheet.getView().findViewById(R.id.ListViewTime);
        // The row after "Now" is the next full hour. When the "Now" row is not a direct child,
        // nextHour stays null.
        View nextHour = rowWithText(times, R.id.timeText, "Now").getParent() == times
                ? times.getChildAt(times.indexOfChild(rowWithText(times, R.id.timeText, "Now")) + 1) : null;
        String chosen = text(nextHour, R.id.timeText);
        assertTrue(chosen, chosen.matches(".* \\d\\d:00"));
        nextHour.performClick();
        waitFor(() -> chosen.equals(text(overview.getView(), R.id.textview_now)));
        // Only the hour is read and turned into minutes of the day. For "... 21:00" the hour is
        // 21, giving 1260.
        int minute = Integer.parseInt(chosen.substring(chosen.length() - 5, chosen.length() - 3)) * 60;
        waitFor(() -> column(overview.pagerAdapter.getCurrentPageView(), R.id.eventTimeLabel).stream().allMatch(time -> {
            // Labels are "HH:MM - HH:MM". Anything shorter keeps the wait polling.
            if (time.length() < 13) {
                return false;
            }
            int start = minutes(time.substring(0, 5));
            // Lengths wrap past midnight. For "23:30 - 00:30": start 1410, end 30, length (30 -
            // 1410 + 1440) % 1440 = 60.
            int length = (minutes(time.substring(8, 13)) - start + 1440) % 1440;
            // True when the chosen minute falls in [start, start + length). For minute 0 and start
            // 1410: (0 - 1410 + 1440) % 1440 = 30 < 60, so the event counts. A length of 0 never
            // matches.
            return (minute - start + 1440) % 1440 < length;
        }));
    }

    private static final List<String> DAS_ERSTE_TITLES = List.of("Tagesschau", "Tatort", "Tagesthemen", "Sportschau", "Brisant");
    private static final List<String> ZDF_TITLES = List.of("heute", "Terra X", "heute journal", "Der Alte", "heute-show");

    /** The event titles a list shows (rows without one, such as day separators, left out). */
    private static List<String> titles(View list) {
        // A copy is made, so the list from column() is left as it was.
        List<String> titles = new ArrayList<>(column(list, R.id.eventNameLabel));
        titles.removeIf(String::isEmpty);
        return titles;
    }

    private static int minutes(String time) {
        // "HH:MM" to minutes of the day. For example, "21:45" gives 21 * 60 + 45 = 1305.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    private static View rowWithText(RecyclerView list, int id, String value) {
        // A null list counts as having no rows, so the method returns null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (value.equals(text(list.getChildAt(i), id))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
