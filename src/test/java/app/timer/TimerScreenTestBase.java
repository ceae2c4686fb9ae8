package app.timer;

import app.AppUnderTest;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ContentFragment;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.decor.BaseEventAdapter2;
import app.model2.EpgEvent;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.tasks.AppTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * The timer screen (drawer entry 5 of MainActivity) against the receiver stand-in, set up as the wizard leaves the
 * settings. Helpers read the rows of the screen's tabs, use the action bar of a selected row and answer dialogs.
 */
public abstract class TimerScreenTestBase {

    protected static final String DAS_ERSTE = "1:0:19:283D:3FB:1:C00000:0:0:0:";
    protected static final String ZDF = "1:0:19:2B66:3F3:1:C00000:0:0:0:";
    protected static final String ARTE = "1:0:19:283E:3FB:1:C00000:0:0:0:";

    /** Tabs of the timer screen (the AutoTimer plugin is used). */
    protected static final int TIMERS = 0, AUTOTIMERS = 1, FINISHED = 2, DISABLED = 3;

    protected ReceiverStandIn receiver;
    protected MainActivity activity;

    @Before
    public void openTheTimerScreen() throws Exception {
        // Statics outlive a test. They are reset so each test opens on the first tab with fresh
        // adapters.
        AppUnderTest.reset();
        AdapterFactory.cache.clear();
        TimerPagerAdapter.startPage = 0;
        TimerFragment.currentPage = 0;
        receiver = ReceiverStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", "");
        prefs.putBoolean("data_policy_checked", true);
        prefs.putBoolean("setup_complete", true);
        // setup_complete is kept in noBackupPrefs as well; the wizard test reads it from there.
        PreferencesManager.noBackupPrefs.edit().putBoolean("setup_complete", true).commit();
        for (String done : new String[] {"v1200", "picon_update_themes_done", "movies_grouped", "v350"}) {
            prefs.putBoolean(done, true);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        activity.selectDrawerItem(5, false, false);
        idle(500);
    }

    @After
    public void stopReceiver() throws Exception {
        // The receiver and database are closed first. Then pending background work is awaited so
        // none of it runs into the next test.
        receiver.close();
        EpgController.instance.database.close();
        AppUnderTest.awaitIdle();
    }

    protected TimerFragment timerFragment() {
        return (TimerFragment) activity.getCurrentFragment(true);
    }

    /** Hands a task to TaskManager as the screens do and waits until the condition holds. */
    protected void run(AppTask task, BooleanSupplier done) {
        TaskManager.getInstance(activity).addTask(task);
        waitFor(done);
    }

    protected static void waitFor(BooleanSupplier done) {
        // Gives up after 20 s.
        AppUnderTest.waitFor(done, 20000, () -> "");
    }

    /** Lets the main looper run for a while, its clock going along with the real one. */
    protected static void idle(long millis) {
        AppUnderTest.idle(millis);
    }

    /** Shows a tab of the timer screen. */
    protected void showTab(int tab) {
        ViewPager pager = activity.findViewById(R.id.viewpager_timer);
        // The idle lets the page build its list before it is read.
        pager.setCurrentItem(tab);
        idle(100);
    }

    /** The list of a tab (its view has the tab index as its id). */
    protected RecyclerView list(int tab) {
        ViewPager pager = activity.findViewById(R.id.viewpager_timer);
        return pager.findViewById(tab);
    }

    /** The titles the rows of a tab show (the tab is brought to the front, as the user looks at it). */
    protected List<String> rows(int tab) {
        // Only rows attached as child views are read. A tab whose page does not exist yet gives an
        // empty list, and rows off screen are not counted.
        if (((ViewPager) activity.findViewById(R.id.viewpager_timer)).getCurrentItem() != tab) {
            showTab(tab);
        }
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(tab);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.eventNameLabel)).getText().toString());
            }
        }
        return titles;
    }

    protected View row(int tab, String title) {
        RecyclerView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.eventNameLabel)).getText().toString())) {
                return row;
            }
        }
        // The failure message lists the rows that were found.
        throw new AssertionError("no row " + title + " in " + rows(tab));
    }

    /** Selects a row with a long press and picks an entry of the action bar it opens. */
    protected void selectAndPick(int tab, String title, int menuId) {
        // The long press opens the action mode whose menu is used below. The item is run through
        // the callback, not by a click.
        row(tab, title).performLongClick();
        idle(50);
        BaseEventAdapter2<?> adapter = (BaseEventAdapter2<?>) list(tab).getAdapter();
        MenuItem item = adapter.actionMode.getMenu().findItem(menuId);
        assertNotNull(item);
        adapter.actionModeCallback.onActionItemClicked(adapter.actionMode, item);
        idle(50);
    }

    /** Picks an entry of the options menu. */
    protected void pick(int menuId) {
        // The item is handed straight to the activity, so whether it is visible in the menu is not
        // checked.
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        idle(50);
    }

    /** Answers the dialog shown last with its positive button. */
    protected void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** The next showing of a title in the receiver's EPG of a service, as the EPG views load it. */
    protected static EpgEvent nextShowing(String ref, String title) {
        ServiceEntry service = new ServiceEntry();
        service.setReference(ref);
        for (EpgEvent e : DreamEpgConnection.getInstance().getEventsForService(service, false, false)) {
            // Only showings starting after now count; one already running is skipped. An
            // AssertionError is thrown if none is found.
            if (title.equals(e.getTitle()) && e.start.getTime() > System.currentTimeMillis()) {
                return e;
            }
        }
        throw new AssertionError(title);
    }

    /** What the receiver holds, read as any client would. */
    protected String receiverGet(String path) {
        // Reads the receiver over HTTP directly, apart from anything the app has cached.
        try (InputStream in = new URL("http://127.0.0.1:" + receiver.getWebPort() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected boolean receiverHasTimer(String title) {
        // The closing tag is part of the match, so "Tatort" does not match "Tatort Spezial".
        return receiverGet("/web/timerlist").contains("<e2name>" + title + "</e2name>");
    }

    protected ContentFragment currentFragment() {
        return activity.getCurrentFragment(true);
    }
}
