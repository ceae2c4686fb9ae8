package app.movies;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.EpgController;
import app.tasks.TagsUpdateTask;
import de.zenrotec.dreamepg.premium.R;

/** Browsing the recordings (jobs.md §2.7 M1, M13) against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest extends MovieScreenTestBase {

    /** M1: each location's page lists its recordings (newest first); sorting and the tag filter change the list. */
    @Test
    public void recordingsShowByLocationSortedAndFiltered() {
        openAndLoad(DEFAULT);
        // The default location, newest first.
        assertEquals(List.of("Tatort", "heute-show"), movies(DEFAULT));
        showPage(3);
        // The shown page loads only on reload; its two recordings are then awaited.
        movieFragment().reload();
        waitFor(() -> movies(3).size() == 2);
        assertEquals(List.of("Terra X", "Sportschau"), movies(3));
        pick(R.id.menu_sort_movie);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0)); // Title A-Z
        waitFor(() -> List.of("Sportschau", "Terra X").equals(movies(3)));
        // the tags come with the data update
        run(new TagsUpdateTask("Tags Update", 5), () -> !EpgController.getInstance().loadTags().isEmpty());
        pick(R.id.menu_tag_select);
        popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // getTitle is a CharSequence, hence contentEquals; without a match nothing is clicked
            // and the wait fails.
            if ("Doku".contentEquals(popup.getMenu().getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        waitFor(() -> List.of("Terra X").equals(movies(3)));
    }

    /** M13: the free space dialog shows the receiver's disk. */
    @Test
    public void freeSpaceShowsTheDisk() {
        openMovies(DEFAULT);
        pick(R.id.menu_freespace);
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains("ST2000LM015");
        });
    }

    /** M12: managing the recording locations lists the receiver's locations. */
    @Test
    public void managedLocationsAreTheReceivers() {
        openAndLoad(DEFAULT);
        pick(R.id.menu_managepaths);
        // The whole window tree is searched, since the path may sit in any text view.
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("/media/usb/movie/"));
    }

    /**
     * Depth first; a TextView counts with its own text only, and only ViewGroups are searched
     * further.
     */
    private static List<String> texts(android.view.View view) {
        List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
