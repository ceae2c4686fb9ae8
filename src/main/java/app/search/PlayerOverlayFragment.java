package app.search;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ContentFragment;
import app.autotimer.ClickListener;
import app.core.EpgController;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved search requests (drawer item "search requests"): the first page lists all requests,
 * every further page shows the events found for one request. The button adds or edits a request.
 */
public final class PlayerOverlayFragment extends ContentFragment {

    // Reset by MainActivity when the drawer or Back leaves the list
    public static boolean overlayFlag = false;
    public static boolean pendingOverlay = false;
    // Set by MainActivity when the list is left for a fragment on the stack; the pages reload on return
    public static boolean stateSaved = false;

    public View rootView;
    public ViewPager pager;
    public SearchPagerAdapter2 pagerAdapter;
    public FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_searchrequest, container, false);

        fab = rootView.findViewById(R.id.fab_searchrequest);
        fab.setOnClickListener(new ClickListener(1, this));

        setPageIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_searchrequest));
        pager = rootView.findViewById(R.id.viewpager_searchrequest);

        pagerAdapter = new SearchPagerAdapter2(mainActivity, this);
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);

        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Both the page content and the remembered index follow the selection;
                // selectedPage is read again when the list is built next time.
                pagerAdapter.selectPage(position, true);
                pagerAdapter.setSelectedPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The remembered page can be past the end when there are fewer pages now; then the first
        // page, the request list, opens.
        int page = SearchPagerAdapter2.selectedPage < pagerAdapter.getCount() ? SearchPagerAdapter2.selectedPage : 0;
        pagerAdapter.setSelectedPage(page);
        pageIndicator.setCurrentItem(page);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before reloading, so one return causes only one reload.
        if (stateSaved) {
            stateSaved = false;
            reload();
        }
    }

    /** Opens the editor of the search request (a new one when isNew). */
    public final void showSearchEditor(SearchQuery searchQuery, boolean isNew) {
        // Nothing opens without a request.
        if (searchQuery == null) {
            return;
        }

        try {
            SearchRequestEditFragment editor = new SearchRequestEditFragment();
            // The editor gets two new objects built from the request: one to edit and one kept as
            // the template.
            SearchRequestEditFragment.currentRequest = new SearchQuery(searchQuery);
            SearchRequestEditFragment.templateRequest = new SearchQuery(searchQuery);
            SearchRequestEditFragment.isNew = isNew;
            // Tells the pages an action is done before the list is left.
            onActionDone();

            // The app keeps its own back stack beside the FragmentManager's, and both get an entry
            // here.
            ContentFragment.pushBackStack(MainActivity.currentFragment, this);
            MainActivity.currentFragment = editor;
            EpgController.log("Fragment replace with: " + editor.toString(), false, false, false);

            FragmentTransaction transaction = mainActivity.getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, editor, "FRAGMENT_SEARCHREQUEST_EDIT");
            transaction.addToBackStack(null);
            transaction.commit();

            // The action bar can be absent; then only the options menu is rebuilt.
            if (mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                mainActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
                mainActivity.getSupportActionBar().setTitle(editor.getTitle());
            }
            mainActivity.invalidateOptionsMenu();

            // The editor takes the whole width
            FrameLayout detailLayout = mainActivity.findViewById(R.id.fragmentDetail);
            if (detailLayout != null) {
                // A size of 0 by 0 hides the detail pane. The separator goes too, and the pane is
                // marked inactive.
                detailLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                if (mainActivity.findViewById(R.id.separatorview) != null) {
                    mainActivity.findViewById(R.id.separatorview).setVisibility(View.GONE);
                }
                MainActivity.detailPaneActive = false;
            }
        } catch (Exception e) {
            // Any exception is only logged; steps done before it are not undone.
            EpgController.log("ERROR: PlayerOverlayFragment.showSearchEditor " + e.getMessage(), false, false, false);
        }
    }

    @Override
    public void reload() {
        if (pagerAdapter != null) {
            // The page count is updated before the pages refresh, so pages for added or removed
            // requests show.
            pagerAdapter.updateCount();
            pagerAdapter.refreshPages(true, false);
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.actionbar_searchrequest);
    }

    @Override
    public int getPageType() {
        // The page type here is the detail sort order, not the page index.
        return SearchRequestDetailFragment.sortOrder;
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return pagerAdapter != null ? pagerAdapter.getCurrentEvent() : null;
    }

    @Override
    public List<EpgEvent> getEvents() {
        List<EpgEvent> events = pagerAdapter != null ? pagerAdapter.getEvents() : null;
        // Never null: without an adapter or its events an empty list is returned.
        return events != null ? events : new ArrayList<>();
    }

    @Override
    public void onActionDone() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyActionDone();
        }
    }
}
