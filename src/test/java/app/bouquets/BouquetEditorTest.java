package app.bouquets;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.RadioButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.list.BouquetDetailFragment;
import de.zenrotec.dreamepg.premium.R;

/**
 * The bouquet editor (drawer entry 11) against the receiver stand-in: what the user does to the bouquets reaches the
 * receiver's bouquet editor plugin, and the list shows the receiver's state afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BouquetEditorTest extends BouquetScreenTestBase {

    /** B1, B2: the editor refreshes the bouquets from the receiver and lists them with their positions. */
    @Test
    public void editorListsTheReceiversBouquetsAfterItsRefresh() {
        // Added behind the app's back before the editor opens, so the list can only show it if the
        // editor refreshes from the receiver.
        receiverGet("/bouqueteditor/api/addbouquet?name=Sport&mode=0"); // another client adds a bouquet meanwhile
        openDrawerItem(EDITOR);
        // Four rows: three TV bouquets and the radio favourites.
        waitFor(() -> bouquetRows().size() == 4, this::bouquetRows);
        assertEquals(List.of("Favourites (TV)", "Nachrichten", "Sport", "Favourites (Radio)"), bouquetRows());
        // Positions count within each list, so the radio bouquet starts again at 1.
        assertEquals(List.of("1", "2", "3", "1"), rows(bouquetList(), R.id.textViewPosition));
    }

    /** B3: the add button's dialog creates a TV bouquet on the receiver, which the list then shows. */
    @Test
    public void addedBouquetIsCreatedOnTheReceiver() {
        openEditor();
        activity.findViewById(R.id.fab).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radioButtonTV)).setChecked(true);
        // Types the name and confirms with the dialog's positive button.
        answer(R.id.editTextBouquet, "Sport");
        waitFor(() -> bouquetRows().contains("Sport"), this::bouquetRows);
        // receiverBouquets reads only the TV bouquets, so the radio favourites are not expected
        // here.
        assertEquals(List.of("Favourites (TV)", "Nachrichten", "Sport"), receiverBouquets());
    }

    /** B4: renaming a selected bouquet renames it on the receiver and in the list. */
    @Test
    public void renamedBouquetIsRenamedOnTheReceiver() {
        openEditor();
        selectAndPick(bouquetList(), R.id.eventNameLabel, "Nachrichten", true, R.id.menu_bouquet_rename);
        answer(R.id.editTextBouquet, "News");
        waitFor(() -> bouquetRows().contains("News"), this::bouquetRows);
        assertEquals(List.of("Favourites (TV)", "News"), receiverBouquets());
    }

    /** B5: a confirmed delete removes the selected bouquet from the receiver and the list. */
    @Test
    public void deletedBouquetIsRemovedFromTheReceiver() {
        openEditor();
        selectAndPick(bouquetList(), R.id.eventNameLabel, "Nachrichten", true, R.id.menu_bouquet_delete);
        // The delete question has no edit field. It only needs confirming.
        answer(0, null);
        waitFor(() -> !bouquetRows().contains("Nachrichten"), this::bouquetRows);
        assertEquals(List.of("Favourites (TV)"), receiverBouquets());
    }

    /** B6: a bouquet moves to the position typed into its position dialog; a service moves up with its arrow. */
    @Test
    public void bouquetsAndServicesAreReordered() {
        openEditor();
        // Tapping the position number opens the position dialog.
        row(bouquetList(), R.id.eventNameLabel, "Favourites (TV)").findViewById(R.id.textViewPosition).performClick();
        idle(100);
        // Position 2 moves Favourites below "Nachrichten", which takes first place.
        answer(R.id.editTextPosition, "2");
        waitFor(() -> bouquetRows().indexOf("Nachrichten") == 0, this::bouquetRows);
        assertEquals(List.of("Nachrichten", "Favourites (TV)"), receiverBouquets());

        row(bouquetList(), R.id.eventNameLabel, "Nachrichten").performClick();
        // Opening "Nachrichten" must show its two services before the arrow is used.
        waitFor(() -> currentFragment() instanceof BouquetDetailFragment && serviceRows().size() == 2);
        // The up arrow of the second service swaps it with the first.
        row(serviceList(), R.id.eventNameLabel, "Das Erste HD").findViewById(R.id.imageButtonUp).performClick();
        List<String> moved = List.of("Das Erste HD", "phoenix HD");
        // Both names and positions are checked, since the positions must be renumbered after the
        // move.
        waitFor(() -> serviceRows().equals(moved) && rows(serviceList(), R.id.textViewPosition).equals(List.of("1", "2")),
                () -> serviceRows() + " " + rows(serviceList(), R.id.textViewPosition));
        assertEquals(moved, receiverServices(NACHRICHTEN));
    }
}
