package app.bouquets;

import app.AppUnderTest;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ContentFragment;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.decor.BaseEventAdapter;
import app.prefs.PreferencesManager;
import app.tasks.AppTask;
import app.tasks.TaskManager;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import enigma2.ReceiverStandIn;

/**
 * MainActivity against the receiver stand-in, set up as the wizard leaves the settings (bouquets loaded, picons off),
 * with helpers to open a drawer screen, read list rows, use the action bar of a selected row and answer dialogs.
 */
public abstract class BouquetScreenTestBase {

    protected static final String DAS_ERSTE = "1:0:19:283D:3FB:1:C00000:0:0:0:";
    protected static final String ZDF = "1:0:19:2B66:3F3:1:C00000:0:0:0:";
    protected static final String PHOENIX = "1:0:19:285B:401:1:C00000:0:0:0:";

    protected ReceiverStandIn receiver;
    protected MainActivity activity;
    protected PreferencesManager prefs;

    @Before
    public void openTheApp() throws Exception {
        // Resets the app's shared state so that nothing carries over from the test before.
        AppUnderTest.reset();
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        receiver = ReceiverStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        prefs = AppUnderTest.connect(app, receiver);
        prefs.putString("webif", DreamEpgConnection.getInstance().getDeviceInfoOrNull().mask);
        AppUnderTest.setupDone(prefs);
        // Hook for a subclass's settings. It runs after the wizard's settings and before the
        // bouquets are saved and the activity starts.
        setUp(prefs);
        // Bouquets are saved before the activity is built, so the screens find them at start.
        EpgController.getOrCreateInstance(app).saveBouquetData(0, false, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the activity's first loads time to run.
        idle(300);
    }

    /** Settings a test class adds to the wizard's ones before the app starts. */
    protected void setUp(PreferencesManager prefs) throws Exception {
    }

    @After
    public void stopReceiver() throws Exception {
        // The receiver and the database are closed first. Then the test waits for the app's
        // remaining work, so it cannot run into the next test.
        receiver.close();
        EpgController.instance.database.close();
        AppUnderTest.awaitIdle();
    }

    /** Opens an entry of the navigation drawer. */
    protected void openDrawerItem(int index) {
        activity.selectDrawerItem(index, false, false);
        idle(300);
    }

    protected ContentFragment currentFragment() {
        return activity.getCurrentFragment(true);
    }

    /** Hands a task to TaskManager as the screens do and waits until the condition holds. */
    protected void run(AppTask task, BooleanSupplier done) {
        TaskManager.getInstance(activity).addTask(task);
        waitFor(done);
    }

    protected static void waitFor(BooleanSupplier done) {
        // Without a state supplier, a time-out reports nothing extra.
        waitFor(done, () -> "");
    }

    /** Waits until the condition holds; a time-out tells what the state was. */
    protected static void waitFor(BooleanSupplier done, Supplier<Object> state) {
        // Each wait times out after 20 s.
        AppUnderTest.waitFor(done, 20000, state);
    }

    /** Lets the main looper run for a while, its clock going along with the real one. */
    protected static void idle(long millis) {
        AppUnderTest.idle(millis);
    }

    /** The texts of a view in each row of a list. */
    protected static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // A list that is not shown yields no rows, so waits can keep polling instead of throwing.
        if (list != null) {
            // Only the rows currently laid out as children are read, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(textId);
                // A row without the view counts as "", so indices still line up with the rows.
                texts.add(text == null ? "" : text.getText().toString());
            }
        }
        return texts;
    }

    protected static View row(ListView list, int textId, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(textId);
            if (text != null && title.equals(text.getText().toString())) {
                return row;
            }
        }
        // The failure names the rows that were there.
        throw new AssertionError("no row " + title + " in " + rows(list, textId));
    }

    /** Selects a row (with a long press or a click) and picks an entry of the action bar it opens. */
    protected void selectAndPick(ListView list, int textId, String title, boolean longPress, int menuId) {
        View row = row(list, textId, title);
        if (longPress) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        idle(50);
        // The list's adapter must be a BaseEventAdapter, since the action mode is read from it.
        BaseEventAdapter adapter = (BaseEventAdapter) list.getAdapter();
        assertNotNull("no action mode", adapter.actionMode);
        MenuItem item = adapter.actionMode.getMenu().findItem(menuId);
        assertNotNull(item);
        // Calls the action mode's callback directly, as a tap on that menu entry would.
        adapter.actionModeCallback.onActionItemClicked(adapter.actionMode, item);
        idle(50);
    }

    /** Picks an entry of the options menu. */
    protected void pick(int menuId) {
        // The menu item carries only its id, which is all onOptionsItemSelected is given here.
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        idle(50);
    }

    /** Types into the edit field of the dialog shown last and answers it with its positive button. */
    protected void answer(int editId, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // An editId of 0 means the dialog has no field to fill.
        if (editId != 0) {
            EditText edit = dialog.findViewById(editId);
            edit.setText(text);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** What the receiver holds, read as any client would. */
    protected String receiverGet(String path) {
        // Service references contain spaces and quotes, which the URL needs encoded. No other
        // characters are encoded.
        try (InputStream in = new URL("http://127.0.0.1:" + receiver.getWebPort() + path.replace(" ", "%20")
                .replace("\"", "%22")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure to read becomes a test failure that carries its cause.
            throw new AssertionError(e);
        }
    }

    /** The names of the receiver's TV bouquets, in order. */
    protected List<String> receiverBouquets() {
        return names(receiverGet("/web/getservices"));
    }

    /** The names of the services of a bouquet on the receiver, in order. */
    protected List<String> receiverServices(String bouquetRef) {
        return names(receiverGet("/web/getservices?sRef=" + bouquetRef));
    }

    private static List<String> names(String xml) {
        List<String> names = new ArrayList<>();
        // Splits at each opening tag. Text before the first name has no closing tag and is
        // skipped.
        for (String part : xml.split("<e2servicename>")) {
            int end = part.indexOf("</e2servicename>");
            if (end >= 0) {
                // Only &amp; is unescaped, so names with other entities stay escaped.
                names.add(part.substring(0, end).replace("&amp;", "&"));
            }
        }
        return names;
    }

    protected static final String FAVOURITES = "1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.favourites.tv\" ORDER BY bouquet";
    protected static final String NACHRICHTEN =
            "1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.nachrichten.tv\" ORDER BY bouquet";
    /**
     * Indices of the navigation drawer's entries.
     */
    protected static final int EDITOR = 11, ZAPPER = 8;

    /** The bouquet editor's lists: the bouquets, and the services of the bouquet opened. */
    protected ListView bouquetList() {
        return activity.findViewById(R.id.listViewBouquets);
    }

    protected List<String> bouquetRows() {
        return rows(bouquetList(), R.id.eventNameLabel);
    }

    protected ListView serviceList() {
        return activity.findViewById(R.id.ListViewBouquetDetail);
    }

    protected List<String> serviceRows() {
        return rows(serviceList(), R.id.eventNameLabel);
    }

    protected void openEditor() {
        openDrawerItem(EDITOR);
        // Three rows are the bouquets the wizard leaves: two TV bouquets and the radio favourites.
        waitFor(() -> bouquetRows().size() >= 3);
    }

    protected static final int BOUQUET_LIST = R.id.listViewBouquets;
}
