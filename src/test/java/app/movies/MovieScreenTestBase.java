package app.movies;

import static org.junit.Assert.assertNotNull;

import static app.AppUnderTest.await;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import app.core.EpgController;
import app.decor.BaseEventAdapter2;
import app.model.MovieFragment;
import app.model.MoviePagerAdapter;
import app.model.MovieRecyclerViewAdapter;
import app.timer.TimerScreenTestBase;
import de.zenrotec.dreamepg.premium.R;

/**
 * The recordings screen (drawer entry 4 of MainActivity) against the receiver stand-in: the settings as the wizard
 * leaves them (the timer screen base opens the app), then the movie screen is chosen in the drawer.
 */
public abstract class MovieScreenTestBase extends TimerScreenTestBase {

    /** Pages of the movie screen: trash, all, then one per location (the default one first). */
    protected static final int TRASH = 0, ALL = 1, DEFAULT = 2;

    /** Lets the movie updates a test started end before the receiver goes away. */
    @org.junit.After
    public void letUpdatesEnd() {
        // JUnit runs this before the @After methods of the base classes, so the receiver is still
        // up while it idles.
        idle(1500);
    }

    protected void openMovies(int page) {
        // a phone that has not loaded any recordings yet (the app's database outlives a test)
        EpgController.getOrCreateInstance(activity).database.database.delete("movies", null, null);
        // These fields are static, so they keep the values left by earlier tests; each is set
        // again before the screen opens.
        MovieFragment.selectedPage = page;
        MoviePagerAdapter.currentPage = page;
        MoviePagerAdapter.adapterCache.clear();
        MovieFragment.sortOrder = -1;
        MovieRecyclerViewAdapter.sortOrder = -1;
        activity.selectDrawerItem(4, false, false);
        idle(500);
    }

    /** Opens a page and loads its recordings with a pull to refresh, as the user does. */
    protected void openAndLoad(int page) {
        openMovies(page);
        movieFragment().reload();
        // At least two rows means the list has loaded, not just the empty page.
        waitFor(() -> movies(page).size() >= 2);
    }

    protected MovieFragment movieFragment() {
        return (MovieFragment) activity.getCurrentFragment(true);
    }

    protected RecyclerView moviePage(int page) {
        ViewPager pager = activity.findViewById(R.id.viewpager_movie);
        // Each page's list is found by a view id equal to its page index.
        return pager.findViewById(page);
    }

    protected void showPage(int page) {
        ViewPager pager = activity.findViewById(R.id.viewpager_movie);
        pager.setCurrentItem(page);
        idle(100);
    }

    /** The titles the rows of a page show (the page is brought to the front). */
    protected List<String> movies(int page) {
        ViewPager pager = activity.findViewById(R.id.viewpager_movie);
        // The page is only switched when needed, which also skips the 100 ms idle.
        if (pager.getCurrentItem() != page) {
            showPage(page);
        }
        List<String> titles = new ArrayList<>();
        RecyclerView list = moviePage(page);
        // A page that isn't built yet gives an empty list, so waitFor can keep polling.
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only rows laid out as child views are read; rows scrolled out of view are
                // missing.
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.eventNameLabel)).getText().toString());
            }
        }
        return titles;
    }

    protected View movieRow(int page, String title) {
        RecyclerView list = moviePage(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.eventNameLabel)).getText().toString())) {
                return row;
            }
        }
        // movies() may bring the page to the front while building this message.
        throw new AssertionError("no row " + title + " in " + movies(page));
    }

    /** Selects a recording with a long press and picks an entry of the action bar it opens. */
    protected void selectMovieAndPick(int page, String title, int menuId) {
        movieRow(page, title).performLongClick();
        idle(50);
        BaseEventAdapter2<?> adapter = (BaseEventAdapter2<?>) moviePage(page).getAdapter();
        MenuItem item = adapter.actionMode.getMenu().findItem(menuId);
        assertNotNull(item);
        // Calls the callback directly, as a tap on the entry would.
        adapter.actionModeCallback.onActionItemClicked(adapter.actionMode, item);
        idle(50);
    }

    /** Taps a folder of the location tree of the dialog shown last. */
    protected void pickLocation(String path) {
        // Waits up to 20 s for the text to appear in the latest dialog.
        View tree = await(path, () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), path), 20000);
        // Climbs from the text to the nearest ancestor with a click listener, which is the one
        // that reacts to a tap.
        while (!tree.hasOnClickListeners()) {
            tree = (View) tree.getParent();
        }
        tree.performClick();
        idle(50);
    }

    private static View find(View view, String text) {
        // contentEquals, because the label may hold a styled CharSequence rather than a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first: the first match wins. Views that are not ViewGroups end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
