package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.ContentFragment;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of a text search (MainActivity.showSearchFragment): one page each for timers, EPG events,
 * recordings and channels that match the search text.
 */
public final class MenuModel extends ContentFragment {

    // Page shown last; the next search opens on it
    public static int searchTabIndex = 1;

    /**
     * Empty until the caller sets it. The pager adapter receives the value in onCreateView, so a
     * later change does not reach it.
     */
    public String searchText = "";
    public View rootView;
    public ViewPager pager;
    public SearchPagerAdapter pagerAdapter;

    public String getSearchText() {
        return searchText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        setPageIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_search));
        pager = rootView.findViewById(R.id.viewpager_search);

        pagerAdapter = new SearchPagerAdapter(mainActivity, this, searchText);

        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                searchTabIndex = position;
                // Passes true for a selection by the user; the first page shown below passes
                // false.
                pagerAdapter.selectPage(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The pager, the adapter's selection and the indicator are all put on the same default
        // page.
        int page = pagerAdapter.getDefaultPage();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(page);
        pagerAdapter.selectPage(page, false);
        pageIndicator.setViewPager(pager);
        pageIndicator.setCurrentItem(page);

        return rootView;
    }

    @Override
    public void reload() {
        // reload can run before onCreateView has built the adapter; then it does nothing.
        if (pagerAdapter != null) {
            pagerAdapter.refresh();
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.sr_result);
    }

    @Override
    public int getPageType() {
        // The page type is the selected search page, the same value the next search opens on.
        return searchTabIndex;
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
