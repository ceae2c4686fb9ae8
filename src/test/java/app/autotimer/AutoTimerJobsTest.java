package app.autotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.FilterEditDialog;
import app.model2.EpgEvent;
import app.tasks.TimerUpdateTask;
import app.timer.TimerScreenTestBase;
import de.zenrotec.dreamepg.premium.R;

/**
 * AutoTimer jobs (jobs.md §2.5) on the timer screen's AutoTimer tab and the AutoTimer editor against the receiver
 * stand-in (it runs the AutoTimer plugin): what the receiver then holds and what the tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTimerJobsTest extends TimerScreenTestBase {

    /** A1: a few seconds after the timer screen opens, the AutoTimer tab shows the receiver's AutoTimers. */
    @Test
    public void autoTimersAreListedAfterTheScreenOpens() {
        // The receiver's AutoTimers arrive a few seconds after the screen opens, so the test waits
        // for them instead of checking at once.
        waitFor(() -> rows(AUTOTIMERS).contains("Tatort"));
        // The receiver starts with this one AutoTimer, so a second row would mean a duplicate.
        assertEquals(1, rows(AUTOTIMERS).size());
    }

    /** A3/A6: a new AutoTimer from scratch is saved after the preview, parsed, and its timers come in. */
    @Test
    public void newAutoTimerIsSavedAndParsed() {
        activity.findViewById(R.id.fab_autotimer_add).performClick();
        idle(300);
        ((EditText) activity.findViewById(R.id.editTextTitleToolbar)).setText("Nachrichten");
        ((EditText) activity.findViewById(R.id.editTextMatch)).setText("heute journal");
        pick(R.id.menu_autotimer_save);
        // Saving first opens a preview. Nothing reaches the receiver until its "save" is
        // confirmed.
        confirm(); // the preview's "save"
        // These waits follow the job's order. The AutoTimer is stored, the receiver parses it into
        // a timer, and then both tabs show the result.
        waitFor(() -> receiverGet("/autotimer").contains("match=\"heute journal\""));
        waitFor(() -> receiverHasTimer("heute journal"));
        waitFor(() -> rows(AUTOTIMERS).contains("Nachrichten"));
        waitFor(() -> rows(TIMERS).contains("heute journal"));
    }

    /** A2: an AutoTimer made from an event searches its title on its service, three hours around its start. */
    @Test
    public void autoTimerFromAnEventKeepsTitleServiceAndTimeWindow() {
        // Loads the receiver's timers so that the Tatort row exists for the long press.
        run(new TimerUpdateTask(4), () -> rows(TIMERS).contains("Tatort"));
        EpgEvent tatort = nextShowing(DAS_ERSTE, "Tatort");
        row(TIMERS, "Tatort").performLongClick();
        idle(50);
        pick(R.id.menu_new_autotimer);
        idle(300);
        assertEquals("Tatort", ((EditText) activity.findViewById(R.id.editTextMatch)).getText().toString());
        pick(R.id.menu_autotimer_save);
        confirm();
        // The AutoTimer already on the receiver keeps id 1, so the one made here is expected as id
        // 2.
        waitFor(() -> receiverGet("/autotimer").contains("<timer id=\"2\""));
        Calendar from = Calendar.getInstance();
        from.setTime(tatort.start);
        // The window is whole hours, three before and three after the start hour. A start at 20:15
        // gives from 17:00 and to 23:00. Calendar.add wraps past midnight, so a start at 01:30
        // gives 22:00 and 04:00.
        from.set(Calendar.MINUTE, 0);
        from.add(Calendar.HOUR_OF_DAY, -3);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.HOUR_OF_DAY, 6);
        // (?s) lets the match run across the line breaks between the attributes and the service
        // element. The groups are from, to and the service reference.
        Matcher m = Pattern.compile("(?s)<timer id=\"2\"[^>]*match=\"Tatort\"[^>]*from=\"([^\"]*)\"[^>]*to=\"([^\"]*)\""
                + "[^>]*>\\s*<e2service>\\s*<e2servicereference>([^<]*)<").matcher(receiverGet("/autotimer"));
        // The whole AutoTimer list is the failure message, so a failed match shows what the
        // receiver holds.
        assertTrue(receiverGet("/autotimer"), m.find());
        assertEquals(String.format("%02d:00", from.get(Calendar.HOUR_OF_DAY)), m.group(1));
        assertEquals(String.format("%02d:00", to.get(Calendar.HOUR_OF_DAY)), m.group(2));
        assertEquals(DAS_ERSTE, m.group(3));
    }

    /** A5/A6: an edited AutoTimer gets the new filter and keeps the ones it had. */
    @Test
    public void editedAutoTimerGetsTheNewFilter() {
        waitFor(() -> rows(AUTOTIMERS).contains("Tatort"));
        selectAndPick(AUTOTIMERS, "Tatort", R.id.menu_autotimer_edit);
        idle(300);
        activity.findViewById(R.id.textViewFilterExclude).performClick();
        idle(100);
        // The exclude filter's dialog is looked up by its fragment tag. Its first row takes the
        // new title filter.
        FilterEditDialog filters = (FilterEditDialog) activity.getFragmentManager().findFragmentByTag("1");
        ((FilterRow) filters.rows.get(0)).editText.setText("Wiederholung");
        // This closes the filter dialog. The confirm after "save" answers the preview.
        confirm();
        pick(R.id.menu_autotimer_save);
        confirm();
        waitFor(() -> receiverGet("/autotimer").contains("<exclude where=\"title\">Wiederholung</exclude>"));
        // The day-of-week filter the AutoTimer already had must survive the edit.
        assertTrue(receiverGet("/autotimer").contains("<include where=\"dayofweek\">6</include>"));
        // n timers split the text into n + 1 parts. One timer means the edit changed the AutoTimer
        // and added no second one.
        assertEquals(1, receiverGet("/autotimer").split("<timer ").length - 1);
    }

    /** A7: a deleted AutoTimer is removed on the receiver and from the tab. */
    @Test
    public void deletedAutoTimerIsRemoved() {
        waitFor(() -> rows(AUTOTIMERS).contains("Tatort"));
        selectAndPick(AUTOTIMERS, "Tatort", R.id.menu_autotimer_delete);
        confirm();
        waitFor(() -> rows(AUTOTIMERS).isEmpty());
        // The receiver holds no AutoTimer at all afterwards, not just none named Tatort.
        assertFalse(receiverGet("/autotimer").contains("<timer "));
    }

    /** A8: "parse AutoTimers" lets the receiver run them now and shows its answer. */
    @Test
    public void parseNowShowsTheReceiversAnswer() {
        pick(R.id.menu_parse_autotimer);
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Before any dialog is shown there is no latest dialog, and a dialog without a plain
            // message has no message view. Both cases keep the wait polling.
            TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
            return message != null && message.getText().toString().contains("matching Events");
        });
    }
}
