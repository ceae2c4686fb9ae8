package app.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.EpgController;
import app.dialogs.TimerConflictDialog;
import app.dialogs.VpsDialog;
import app.model2.EpgEvent;
import app.prefs.AutoProfileSwitch;
import app.prefs.PreferencesManager;
import app.tasks.AddTimerAction;
import app.tasks.TimerUpdateTask;
import de.zenrotec.dreamepg.premium.R;

/**
 * Timer jobs (jobs.md §2.4) on the timer screen against the receiver stand-in: what the receiver then holds and what
 * the screen's tabs show.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest extends TimerScreenTestBase {

    /** T1: the timer update reads the receiver's list; each timer shows on its tab. */
    @Test
    public void timersShowOnTheirTabs() {
        loadTimers();
        assertEquals(List.of("ARTE Journal", "Tatort"), sorted(rows(TIMERS)));
        showTab(FINISHED);
        assertEquals(List.of("Kulturzeit"), rows(FINISHED));
        showTab(DISABLED);
        assertEquals(List.of("Terra X"), rows(DISABLED));
    }

    /** T2/T3: recording one event opens the editor with the offsets; saving adds the timer. */
    @Test
    public void recordingAnEventAddsItsTimerWithTheOffsets() {
        PreferencesManager.getInstance().putString("timer_before", "5");
        PreferencesManager.getInstance().putString("timer_after", "10");
        EpgEvent event = nextShowing(ZDF, "Der Alte");
        timerFragment().showTimerEditor(activity, true, event); // menu_record with one selected event
        idle(300);
        pick(R.id.menu_timer_save);
        waitFor(() -> receiverHasTimer("Der Alte") && rows(TIMERS).contains("Der Alte"));
        Matcher m = Pattern.compile("(?s)<e2name>Der Alte</e2name>.*?<e2timebegin>(\\d+)<.*?<e2timeend>(\\d+)<")
                .matcher(receiverGet("/web/timerlist"));
        assertTrue(m.find());
        assertEquals(event.start.getTime() / 1000 - 5 * 60, Long.parseLong(m.group(1)));
        assertEquals(event.end.getTime() / 1000 + 10 * 60, Long.parseLong(m.group(2)));
    }

    /** T3: a timer edited in the form is changed on the receiver. */
    @Test
    public void editedTimerIsChanged() {
        loadTimers();
        selectAndPick(TIMERS, "Tatort", R.id.menu_timer_edit);
        idle(300);
        ((EditText) activity.findViewById(R.id.editTextTitleToolbar)).setText("Tatort Spezial");
        activity.findViewById(R.id.textViewAfter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);   // after the event: nothing
        pick(R.id.menu_timer_save);
        waitFor(() -> receiverHasTimer("Tatort Spezial") && rows(TIMERS).contains("Tatort Spezial"));
        Matcher afterEvent = Pattern.compile("<e2name>Tatort Spezial</e2name>.*?<e2afterevent>(\\d)<", Pattern.DOTALL)
                .matcher(receiverGet("/web/timerlist"));
        assertTrue(afterEvent.find());
        assertEquals("0", afterEvent.group(1));
        assertFalse(receiverHasTimer("Tatort"));
        assertFalse(rows(TIMERS).contains("Tatort"));
    }

    /** T2: when the receiver answers with a conflict, the conflict dialog lists the timers in the way. */
    @Test
    public void conflictingTimerOpensTheConflictDialog() {
        loadTimers();
        EpgEvent tatort = nextShowing(DAS_ERSTE, "Tatort");
        run(new AddTimerAction("Add timer 1", 3, sameTime(tatort, ZDF, "Parallel 1"), false),
                () -> rows(TIMERS).contains("Parallel 1"));
        run(new AddTimerAction("Add timer 2", 3, sameTime(tatort, ARTE, "Parallel 2"), false),
                () -> activity.getFragmentManager().findFragmentByTag("fragment_conflict_dialog") != null);
        assertFalse(receiverHasTimer("Parallel 2"));
        TimerConflictDialog dialog =
                (TimerConflictDialog) activity.getFragmentManager().findFragmentByTag("fragment_conflict_dialog");
        waitFor(() -> dialog.recyclerView.getChildCount() == 2);
        assertEquals(2, dialog.adapter.getItemCount());
    }

    /** T4: deleting a timer removes it on the receiver and from the list. */
    @Test
    public void deletedTimerIsRemoved() {
        loadTimers();
        selectAndPick(TIMERS, "Tatort", R.id.menu_timer_delete);
        confirm();
        waitFor(() -> !rows(TIMERS).contains("Tatort"));
        assertFalse(receiverHasTimer("Tatort"));
        assertTrue(receiverHasTimer("ARTE Journal"));
    }

    /** T5: a disabled timer moves to the disabled tab and back when it is enabled again. */
    @Test
    public void disabledTimerMovesToTheDisabledTabAndBack() {
        loadTimers();
        selectAndPick(TIMERS, "Tatort", R.id.menu_timer_disable);
        confirm();
        waitFor(() -> !rows(TIMERS).contains("Tatort"));
        showTab(DISABLED);
        waitFor(() -> rows(DISABLED).contains("Tatort"));
        assertTrue(receiverGet("/web/timerlist").matches("(?s).*<e2name>Tatort</e2name>.*?<e2disabled>1<.*"));

        selectAndPick(DISABLED, "Tatort", R.id.menu_timer_enable);
        confirm();
        waitFor(() -> !rows(DISABLED).contains("Tatort"));
        showTab(TIMERS);
        waitFor(() -> rows(TIMERS).contains("Tatort"));
        assertTrue(receiverGet("/web/timerlist").matches("(?s).*<e2name>Tatort</e2name>.*?<e2disabled>0<.*"));
    }

    /** T6: "delete finished timers" cleans up the receiver's list and the finished tab. */
    @Test
    public void finishedTimersAreCleanedUp() {
        loadTimers();
        pick(R.id.menu_deletetimerfinished);
        confirm();
        showTab(FINISHED);
        waitFor(() -> rows(FINISHED).isEmpty() && !receiverHasTimer("Kulturzeit"));
        assertTrue(receiverHasTimer("Tatort"));
    }

    /** T9: a timer recorded while the receiver is away is kept offline and handed over when it is back. */
    @Test
    public void offlineTimerIsPushedWhenTheReceiverIsBack() throws Exception {
        PreferencesManager prefs = PreferencesManager.getInstance();
        prefs.putBoolean("check_offlinetimer_auto", true);
        EpgEvent event = nextShowing(ZDF, "Der Alte");
        prefs.putString("edittext_port_internal", String.valueOf(freePort()));
        run(new AddTimerAction("Add timer 1", 3, event, false), () -> rows(TIMERS).contains("Der Alte"));
        assertTrue(prefs.getBoolean2("offline_timer_available", false));

        prefs.putString("edittext_port_internal", String.valueOf(receiver.getWebPort()));
        AutoProfileSwitch.getInstance(activity).checkAndAutoSwitchProfile();
        waitFor(() -> receiverHasTimer("Der Alte"));
        idle(1000);
        assertEquals(1, Collections.frequency(rows(TIMERS), "Der Alte"));
    }

    /** T8: turning VPS on checks the receiver; without the VPS plugin the dialog says so and VPS stays off. */
    @Test
    public void vpsCheckWithoutThePluginKeepsVpsOff() {
        PreferencesManager.getInstance().putBoolean("check_timer_vps", true); // the settings switch, as tapped
        VpsDialog dialog = new VpsDialog();
        dialog.activity = activity;
        dialog.show(activity.getFragmentManager(), "fragment_vps_dialog");
        String error = activity.getString(R.string.vps_setup_error);
        waitFor(() -> dialog.rootView != null
                && error.equals(((TextView) dialog.rootView.findViewById(R.id.textViewDesc)).getText().toString()));
        confirm();
        assertFalse(PreferencesManager.getInstance().getBoolean2("check_timer_vps", true));
        // the closed dialog no longer gets the app's events
        waitFor(() -> !EpgController.getOrCreateInstance(activity).listeners.contains(dialog));
    }

    /** T10: sorting the timers by date descending turns the list round. */
    @Test
    public void timersAreSortedAsChosen() {
        loadTimers();
        assertEquals(List.of("ARTE Journal", "Tatort"), rows(TIMERS));
        pick(R.id.menu_sort_timer);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        waitFor(() -> List.of("Tatort", "ARTE Journal").equals(rows(TIMERS)));
    }

    private void loadTimers() {
        run(new TimerUpdateTask(4), () -> rows(TIMERS).size() == 2);
    }

    private static EpgEvent sameTime(EpgEvent event, String ref, String title) {
        EpgEvent other = new EpgEvent(event);
        other.setReference(ref);
        other.setTitle(title);
        return other;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
