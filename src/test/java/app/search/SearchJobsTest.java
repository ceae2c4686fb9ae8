package app.search;

import app.AppUnderTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ContentFragment;
import app.core.EpgController;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.tasks.DataUpdateFinishedTask;
import app.tasks.AppTask;
import app.tasks.DataUpdateTask;
import app.tasks.RecordingsTask;
import app.tasks.TimerUpdateTask;
import app.prefs.PreferencesManager;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * Search jobs (jobs.md §2.6) against the receiver stand-in: the receiver's EPG (and timers, recordings) is read into
 * the local database by the data update's tasks; the toolbar search, its suggestions and the saved search requests
 * work on that database. The hit notification (Q7) follows the data update as the wizard starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show the whole lists
public class SearchJobsTest {

    private ReceiverStandIn receiver;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openTheApp() throws Exception {
        AppUnderTest.reset();
        // These are static and would carry one test's page and tab into the next.
        SearchPagerAdapter.adapterCache.clear();
        SearchPagerAdapter2.selectedPage = 0;
        SearchPagerAdapter.defaultPage = 1;
        MenuModel.searchTabIndex = 1;
        receiver = ReceiverStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", "");
        AppUnderTest.setupDone(prefs);
        // The search and the service suggestions need the bouquets this stores.
        EpgController.getOrCreateInstance(app).saveBouquetData(0, false, null); // the wizard's connection test
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(300);
    }

    @After
    public void stopReceiver() throws Exception {
        receiver.close();
        // The database is closed and background work drained so the next test starts on a fresh
        // one.
        EpgController.instance.database.close();
        AppUnderTest.awaitIdle();
    }

    /** The data update as the wizard's last page starts it (all bouquets of the settings, no recordings). */
    private void dataUpdate() {
        // Cleared first, so the wait sees this run's "OK" and not one left by an earlier update.
        PreferencesManager.getInstance().putString("updateStatus", "");
        Intent update = new Intent(activity, BackgroundService.class);
        update.putExtra("AUTO_UPDATE", "true");
        update.putExtra("NO_MOVIES_UPDATE", true);
        update.putExtra("UPDATE_PICONS_FIRSTBQ", false);
        // Starts the service as the wizard would, with start id 1.
        Robolectric.buildService(BackgroundService.class, update).create().startCommand(0, 1);
        waitFor(() -> "OK".equals(PreferencesManager.getInstance().getString2("updateStatus", "")));
    }

    /** The EPG of the start bouquet's services, read into the local database as the data update does per service. */
    private void loadEpg(AppTask... more) {
        // Cleared so only this batch's finishing task can set "OK".
        PreferencesManager.getInstance().putString("updateStatus", "");
        ServiceBouquet bouquet = EpgController.instance.getBouquets().get(0);
        for (ServiceEntry service : bouquet.getVisibleServices()) {
            TaskManager.getInstance(activity).addTask(
                    new DataUpdateTask("EPG_" + service.getName(), 4, service, false, false, false, false, false));
        }
        for (AppTask task : more) {
            TaskManager.getInstance(activity).addTask(task);
        }
        // Queued last, after the EPG and the extra tasks; it marks the update "OK".
        TaskManager.getInstance(activity).addTask(new DataUpdateFinishedTask("DATA_UPDATE_FINISHED", 5, false, -1));
        waitFor(() -> "OK".equals(PreferencesManager.getInstance().getString2("updateStatus", "")));
    }

    /** Q1: a search from the toolbar lists the matching timers, EPG events and recordings on their tabs. */
    @Test
    public void toolbarSearchListsTheMatchingTimersEventsAndRecordings() {
        loadEpg(new TimerUpdateTask(5), new RecordingsTask("Movie Update", 5, null, true));
        // The intent the toolbar SearchView sends for a typed query.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Tatort"));
        idle(300);
        assertTrue(currentFragment() instanceof MenuModel);
        ViewPager pager = activity.findViewById(R.id.viewpager_search);
        // Pages are looked up by an id equal to their position; the middle page may list several
        // Tatort events.
        waitFor(() -> titles(pager.findViewById(1)).contains("Tatort"));
        waitFor(() -> titles(pager.findViewById(0)).equals(List.of("Tatort")));
        waitFor(() -> titles(pager.findViewById(2)).equals(List.of("Tatort")));
        // No event with another title slipped into the hits.
        for (String title : titles(pager.findViewById(1))) {
            assertEquals("Tatort", title);
        }
    }

    /** Q2: the suggestions for the typed text come from the local EPG and services; a picked one is searched. */
    @Test
    public void suggestionsComeFromTheLocalEpgAndAPickedOneIsSearched() throws Exception {
        loadEpg();
        // The order of the cursor is kept, so the sorting is part of what is checked.
        assertEquals(List.of("Tagesschau", "Tagesthemen", "Tatort"), suggestions("Ta").keySet().stream().toList());
        Map<String, String> services = suggestions("ZDF");
        assertEquals(List.of("ZDF HD"), services.keySet().stream().toList());

        // the intent the SearchView sends for a picked suggestion: the searchable's action and data, plus the row's id
        String data = searchable("searchSuggestIntentData");
        assertNotNull(data);
        controller.newIntent(new Intent(searchable("searchSuggestIntentAction"))
                .setData(Uri.parse(data + "/" + Uri.encode(services.get("ZDF HD")))));
        idle(300);
        assertTrue(currentFragment() instanceof MenuModel);
        assertEquals("ZDF HD", ((MenuModel) currentFragment()).getSearchText());
        ViewPager pager = activity.findViewById(R.id.viewpager_search);
        // Page 3 is not next to the open page, so the pager creates it only when it is shown.
        pager.setCurrentItem(3);
        waitFor(() -> titles(pager.findViewById(3)).equals(List.of("ZDF HD")));
    }

    /** The suggestions (text -> id) the system's search reads from the provider named in res/xml/searchable.xml. */
    private Map<String, String> suggestions(String typed) throws Exception {
        String authority = searchable("searchSuggestAuthority"), path = searchable("searchSuggestPath");
        // The same URI the system search queries: authority, path, then the standard suggestion
        // query segment.
        Uri uri = Uri.parse("content://" + authority + "/" + path + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Map<String, String> suggestions = new LinkedHashMap<>();
        // The typed text is the argument of the searchable's selection, as the system passes it.
        try (Cursor c = activity.getContentResolver().query(uri, null, searchable("searchSuggestSelection"),
                new String[] {typed}, null)) {
            assertNotNull(c);
            while (c.moveToNext()) {
                suggestions.put(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                        c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
            }
        }
        return suggestions;
    }

    /** An attribute of the app's searchable configuration (res/xml/searchable.xml). */
    private String searchable(String attribute) throws Exception {
        XmlResourceParser xml = activity.getResources().getXml(R.xml.searchable);
        // Skips to the first start tag, the searchable element that carries the attributes.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // Null when the attribute is not set.
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
    }

    /** Q5/Q3: a new search request made in the editor is saved after the preview and listed. */
    @Test
    public void newSearchRequestIsSavedAndListed() {
        // Drawer entry 10 lists the saved search requests.
        activity.selectDrawerItem(10, false, false);
        idle(300);
        activity.findViewById(R.id.fab_searchrequest).performClick();
        idle(300);
        ((EditText) activity.findViewById(R.id.editTextTitleToolbar)).setText("Krimis");
        ((EditText) activity.findViewById(R.id.editTextMatch)).setText("Tatort");
        pick(R.id.menu_searchrequest_save);
        // Confirms the preview dialog; the request is saved only then.
        confirm();
        waitFor(() -> requestRows().contains("Krimis"));
        // The match text is stored as name3.
        assertEquals("Tatort", EpgController.instance.database.findAutoTimerByName("Krimis").name3);
    }

    /** Q5: an edited search request replaces the old one. */
    @Test
    public void editedSearchRequestReplacesTheOldOne() {
        saved("Krimis", "Tatort");
        activity.selectDrawerItem(10, false, false);
        waitFor(() -> requestRows().contains("Krimis"));
        // A long click selects the row for the menu's edit action.
        requestRow("Krimis").performLongClick();
        idle(50);
        pick(R.id.menu_searchrequest_edit);
        idle(300);
        EditText title = activity.findViewById(R.id.editTextTitleToolbar);
        assertEquals("Krimis", title.getText().toString());
        title.setText("Krimis ZDF");
        ((EditText) activity.findViewById(R.id.editTextMatch)).setText("Der Alte");
        pick(R.id.menu_searchrequest_save);
        confirm();
        waitFor(() -> requestRows().equals(List.of("Krimis ZDF")));
        assertEquals("Der Alte", EpgController.instance.database.findAutoTimerByName("Krimis ZDF").name3);
        // The old name is gone, so editing replaced it instead of adding a copy.
        assertEquals(null, EpgController.instance.database.findAutoTimerByName("Krimis"));
    }

    /** Q4: a listed search request shows the events it finds. */
    @Test
    public void searchRequestShowsItsHits() {
        loadEpg();
        saved("Nachrichten", "heute");
        activity.selectDrawerItem(10, false, false);
        waitFor(() -> requestRows().contains("Nachrichten"));
        requestRow("Nachrichten").performClick();
        idle(300);
        assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof SearchRequestDetailFragment);
        waitFor(() -> !titles(activity.findViewById(R.id.ListViewSearchRequestDetail)).isEmpty());
        List<String> hits = titles(activity.findViewById(R.id.ListViewSearchRequestDetail));
        // "heute" matches events whose titles merely contain it.
        assertTrue(hits.toString(), hits.containsAll(List.of("heute", "heute journal", "heute-show")));
    }

    /** Q6: a selected search request is deleted after the question. */
    @Test
    public void selectedSearchRequestIsDeleted() {
        saved("Nachrichten", "heute");
        saved("Krimis", "Tatort");
        activity.selectDrawerItem(10, false, false);
        waitFor(() -> requestRows().size() == 2);
        requestRow("Krimis").performLongClick();
        idle(50);
        pick(R.id.menu_searchrequest_delete);
        confirm();
        waitFor(() -> requestRows().equals(List.of("Nachrichten")));
        assertEquals(null, EpgController.instance.database.findAutoTimerByName("Krimis"));
    }

    /** A4: an AutoTimer made from a saved search request is saved on the receiver with the request's search text. */
    @Test
    public void autoTimerFromASearchRequestIsSavedOnTheReceiver() throws Exception {
        saved("Krimis", "Der Alte");
        activity.selectDrawerItem(10, false, false);
        waitFor(() -> requestRows().contains("Krimis"));
        requestRow("Krimis").performLongClick();
        idle(50);
        pick(R.id.menu_searchrequest_createautotimer);
        idle(300);
        assertEquals("Der Alte", ((EditText) activity.findViewById(R.id.editTextMatch)).getText().toString());
        pick(R.id.menu_autotimer_save);
        confirm(); // the preview's "save"
        URL autoTimers = new URL("http://127.0.0.1:" + receiver.getWebPort() + "/autotimer");
        waitFor(() -> {
            try (InputStream in = autoTimers.openStream()) {
                // The lookaheads require both attributes in the same timer tag, in either order;
                // (?s) lets the pattern span lines.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).matches(
                        "(?s).*<timer (?=[^>]*name=\"Krimis\")(?=[^>]*match=\"Der Alte\").*");
            } catch (Exception e) {
                // A failed request fails the test at once instead of counting as not yet done.
                throw new AssertionError(e);
            }
        });
    }

    /** Q7: after a data update, a search request with notifications on reports its hits; the notification opens them. */
    @Test
    public void dataUpdateNotifiesTheHitsOfASearchRequest() {
        saved("Krimis", "Tatort");
        dataUpdate();
        NotificationManager nm = (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification hit = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", which never matches.
            if (String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)).endsWith("Krimis")) {
                hit = n;
            }
        }
        assertNotNull(hit);
        // The intent the notification would start when tapped.
        Intent open = shadowOf(hit.contentIntent).getSavedIntent();
        assertEquals("INTENT_SEARCHREQUEST", open.getAction());
        controller.newIntent(open);
        idle(300);
        assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof SearchRequestDetailFragment);
        waitFor(() -> titles(activity.findViewById(R.id.ListViewSearchRequestDetail)).contains("Tatort"));
    }

    private void saved(String title, String match) {
        SearchQuery query = new SearchQuery();
        query.title3 = title;
        query.name3 = match;
        // Stored directly in the database, so the test does not depend on the editor.
        EpgController.instance.database.replaceSearchRequests(0, Collections.singletonList(query), true);
    }

    private ContentFragment currentFragment() {
        return activity.getCurrentFragment(true);
    }

    private ViewGroup requestList() {
        ViewPager pager = activity.findViewById(R.id.viewpager_searchrequest);
        // Null while the search request screen is not shown; titles then gives an empty list.
        return pager != null ? pager.findViewById(0) : null;
    }

    private List<String> requestRows() {
        return titles(requestList());
    }

    private View requestRow(String title) {
        ViewGroup list = requestList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.eventNameLabel)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + requestRows());
    }

    /** The titles the rows of a list show. */
    private static List<String> titles(View view) {
        List<String> titles = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.eventNameLabel);
                // Rows without a title, such as headers, are left out.
                if (title != null && title.getText().length() > 0) {
                    titles.add(title.getText().toString());
                }
            }
        }
        return titles;
    }

    private void pick(int menuId) {
        // Acts as if the item were chosen, whether or not the menu shows it.
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        idle(100);
    }

    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static void waitFor(BooleanSupplier done) {
        AppUnderTest.waitFor(done, 30000, () -> "");
    }

    private static void idle(long millis) {
        AppUnderTest.idle(millis);
    }
}
