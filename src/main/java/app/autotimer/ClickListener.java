/*
 * Handles clicks for two screens, chosen by mode: the auto-timer editor or the player overlay. In
 * mode 0 it clears the edit fragment's time span, meaning both time strings and the tag and
 * subject values that the preview query reads as begin and end. Any other mode opens the search
 * editor, with a new query when page 0 is selected and otherwise with the stored query for that
 * page.
 */
package app.autotimer;

import android.view.View;

import app.ContentFragment;
import app.search.PlayerOverlayFragment;
import app.search.SearchPagerAdapter2;
import app.search.SearchQuery;

public final class ClickListener
    implements android.view.View.OnClickListener
{

    public final int mode;
    public final ContentFragment target;

    @Override
	public final void onClick(View view)
    {
    	// target must be an AutoTimerEditFragment in mode 0 and a PlayerOverlayFragment otherwise,
    	// or the cast throws ClassCastException.
    	switch(mode) {
    	case 0:
	        ((AutoTimerEditFragment)target).beginTime = "";
	        ((AutoTimerEditFragment)target).endTime = "";
	        ((AutoTimerEditFragment)target).getAutoTimer().setTag(null);
	        ((AutoTimerEditFragment)target).getAutoTimer().setSubject(null);
	        ((AutoTimerEditFragment)target).updateTimeSpanView();
	        return;
    	default:
                if (SearchPagerAdapter2.selectedPage == 0)
                {
                    SearchQuery searchquery = new SearchQuery();
                    ((PlayerOverlayFragment)target).showSearchEditor(searchquery, true);
                } else
                {
                    // Page n opens stored request n-1; for example, page 2 with 2 stored requests
                    // opens index 1, and page 3 with only 2 requests opens nothing.
                    int size = ((PlayerOverlayFragment)target).pagerAdapter.searchRequests.size();
                    int page = SearchPagerAdapter2.selectedPage;
                    // Pages after the first map to stored queries
                    if (size >= page)
                    {
                        ((PlayerOverlayFragment)target).showSearchEditor((SearchQuery)((PlayerOverlayFragment)target).pagerAdapter.searchRequests.get(page - 1), false);
                    }
                }
                return;
    	}
    }

    public ClickListener(int i , ContentFragment contentfragment)
    {
    	mode = i;
        target = contentfragment;
    }
}
