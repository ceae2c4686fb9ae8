/*
 * Pager adapter for the event detail screen. It is built on the search pager and uses the shown
 * event as its filter. Its pages depend on the inherited isRestricted and isLocked flags: when
 * both are false it shows timer, EPG (titled as repeats) and movie pages, and otherwise only the
 * EPG page. The last tab picked is kept in a static field, so a new pager opens on it, while the
 * search pager's shared default page is left unchanged.
 */
package app.detail;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.decor.BaseEventAdapter2;
import app.model2.EpgEvent;
import app.search.SearchPagerAdapter;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulRecyclerView;

import java.util.HashMap;

public final class DetailPager extends SearchPagerAdapter {
    /**
     * Static, so it outlives each pager instance; it starts on page 1, which is the EPG page in
     * the unrestricted layout.
     */
    public static int selectedPosition = 1;
    public static final HashMap cache = new HashMap();
    public final EpgEvent item;

    @Override
    public final EpgEvent getSearchFilter() {
        return this.item;
    }

    public DetailPager(MainActivity mainActivity, ContentFragment fragment, String layoutMode, EpgEvent event) {
        super(mainActivity, fragment, layoutMode);
        this.item = event;
    }

    @Override
    public final int getDefaultPage() {
        return selectedPosition;
    }

    @Override
    public final String getPagerKey() {
        return "DetailPager";
    }

    @Override
    public final int getEmptyViewId() {
        return R.id.textViewSearchEmpty;
    }

    @Override
    public final int getEpgPageIndex() {
        return !isRestricted && !isLocked ? 1 : 0;
    }

    @Override
    public final String getEpgTitle() {
        return activity.getString(R.string.repeats);
    }

    @Override
    public final int getMovieLayout() {
        return R.layout.listitem_movie_details;
    }

    @Override
    public final int getMoviePageIndex() {
        // An index of -1 means the page is absent. For example, a locked pager has timer and movie
        // at -1 and EPG at 0.
        return !isRestricted && !isLocked ? 2 : -1;
    }

    @Override
    public final int getLayoutMode() {
        return !isRestricted && !isLocked ? 3 : 1;
    }

    @Override
    public final int getServicesPageIndex() {
        return -1;
    }

    @Override
    public final int getTimerPageIndex() {
        return !isRestricted && !isLocked ? 0 : -1;
    }

    @Override
    public final void onTabSelected(int position) {
        // Selecting a tab here must not change the shared default page.
        int defaultPage = SearchPagerAdapter.defaultPageOverride != -1 ? SearchPagerAdapter.defaultPageOverride : SearchPagerAdapter.defaultPage;
        super.onTabSelected(position);
        selectedPosition = position;
        // Restores the value read before super ran, since super may have changed it. An active
        // override is written into defaultPage itself.
        SearchPagerAdapter.defaultPage = defaultPage;
    }

    @Override
    public final BaseEventAdapter2 createAdapter(RecyclerView recycler, int pageIndex) {
        ((StatefulRecyclerView) recycler).setSaveState(false);
        return super.createAdapter(recycler, pageIndex);
    }

    @Override
    @NonNull
    public final RecyclerView.ItemDecoration createItemDecoration(RecyclerView recycler) {
        return new ItemDivider(recycler.getContext());
    }
}
