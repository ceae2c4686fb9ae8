package app.epg;

import app.AppUnderTest;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ContentFragment;
import app.alvitra.AlviTraFragment;
import app.decor.BaseEventAdapter;
import app.decor.BaseEventAdapter2;
import app.alvitra.AlviTraPagerAdapter;
import app.epg.list.EpgSingleFragment;
import app.epg.list.EpgSinglePagerAdapter;
import de.zenrotec.dreamepg.epgmagazine.DreamMagazineView;
import de.zenrotec.dreamepg.epgtimeline.DreamTimelineView;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.prefs.PreferencesManager;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.BackgroundService;
import de.zenrotec.dreamepg.MainActivity;
import enigma2.ReceiverStandIn;

/**
 * The EPG screens of MainActivity against the receiver stand-in, with the settings the setup wizard leaves (its
 * connection test loads the bouquets). Helpers load the EPG as the data update does, open drawer screens, read rows.
 */
public abstract class EpgScreenTestBase {

    protected static final String DAS_ERSTE = "1:0:19:283D:3FB:1:C00000:0:0:0:";
    protected static final String ZDF = "1:0:19:2B66:3F3:1:C00000:0:0:0:";

    protected ReceiverStandIn receiver;
    protected Application app;
    protected MainActivity activity;
    private ActivityController<MainActivity> opened;

    @Before
    public void setUpAsTheWizardLeavesIt() throws Exception {
        // The app is reset before the statics below are set back.
        AppUnderTest.reset();
        // a new process starts with the views' first settings; Robolectric keeps static fields from test to test
        EpgSingleFragment.selectedIndex = 0;
        MainActivity.currentFragment = null;
        MainActivity.fragmentStack.clear();
        MainActivity.detailPaneActive = false;
        BaseEventAdapter2.selectionActive = false;
        BaseEventAdapter.actionModeActive = false;
        AlviTraFragment.selectedTime = null;
        AlviTraFragment.selectedTimeText = null;
        AlviTraPagerAdapter.pageCache.clear();
        EpgSinglePagerAdapter.adapterCache.clear();
        DreamTimelineView.channels.clear();
        DreamMagazineView.channelColumns.clear();
        // The receiver must be running before the app connects to it and loads bouquets from it.
        receiver = ReceiverStandIn.start();
        app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = AppUnderTest.connect(app, receiver);
        // Stores the web interface setting from the device info of the connection just made. This
        // needs the connection above.
        prefs.putString("webif", DreamEpgConnection.getInstance().getDeviceInfoOrNull().mask);
        // Loads the bouquets, as the wizard's connection test does.
        EpgController.getOrCreateInstance(app).saveBouquetData(0, false, null);
        // Marked last, so the main activity starts past the wizard with the bouquets already
        // stored.
        AppUnderTest.setupDone(prefs);
    }

    @After
    public void stopReceiver() throws Exception {
        // Null when the test never called openMain. The activity is taken down before the receiver
        // closes.
        if (opened != null) {
            opened.pause().stop().destroy();
        }
        receiver.close();
        if (EpgController.instance != null) {
            // Closing the database lets the next test's reset start from a new one.
            EpgController.instance.database.close();
        }
        // Background work ends here, so it cannot touch the next test's state.
        AppUnderTest.awaitIdle();
    }

    /** The EPG update of the data update (BackgroundService) for the TV bouquets. */
    protected void loadEpg() {
        runUpdate(new Intent(app, BackgroundService.class).putExtra("UPDATE_EPG", true)
                .putExtra("Favourites (TV)", true).putExtra("Nachrichten", true));
    }

    /** Runs the data update the intent asks for, as the system starts the service. */
    protected void runUpdate(Intent update) {
        // Cleared so the wait below cannot pass on the "OK" of an earlier update.
        PreferencesManager.getInstance().putString("updateStatus", "");
        // Flags 0 and start id 1, as for a first start by the system.
        Robolectric.buildService(BackgroundService.class, update).create().startCommand(0, 1);
        // "OK" alone is not the end: queued or running tasks may still be writing, so the wait
        // also needs the service idle and the task queue empty.
        waitFor(() -> "OK".equals(PreferencesManager.getInstance().getString2("updateStatus", ""))
                && !BackgroundService.updating && TaskManager.getInstance(app).queuedTasks.isEmpty()
                && !TaskManager.getInstance(app).tasksRunning);
    }

    protected void openMain() {
        opened = Robolectric.buildActivity(MainActivity.class).setup();
        activity = opened.get();
        idle(300);
    }

    protected void openDrawerItem(int index) {
        activity.selectDrawerItem(index, false, false);
        idle(300);
    }

    protected ContentFragment currentFragment() {
        return activity.getCurrentFragment(true);
    }

    protected static void waitFor(BooleanSupplier done) {
        // Gives up after 40000 ms with no extra message.
        AppUnderTest.waitFor(done, 40000, () -> "");
    }

    /** Lets the main looper run for a while, its clock going along with the real one. */
    protected static void idle(long millis) {
        AppUnderTest.idle(millis);
    }

    /** The texts of a view in the rows of a list. */
    protected static List<String> column(View list, int id) {
        List<String> texts = new ArrayList<>();
        // Anything other than a RecyclerView, such as a null or still-empty page, gives an empty
        // list. Size waits then keep polling.
        if (list instanceof RecyclerView) {
            RecyclerView rows = (RecyclerView) list;
            // Only the rows laid out at the time are read, not the whole adapter.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(id);
                // A row without the view still adds "", so list positions match row positions.
                texts.add(text != null ? text.getText().toString() : "");
            }
        }
        return texts;
    }

    protected static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    /** Picks an entry of the options menu. */
    protected void pick(int menuId) {
        // The menu item goes straight to the handler; no menu is inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        idle(50);
    }

    /** Answers the dialog shown last with one of its buttons. */
    protected void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(button).performClick();
        idle(50);
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
