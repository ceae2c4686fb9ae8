/*
 * Popup-menu listener that turns the chosen item into its position in the items array and applies
 * that position as the owner fragment's selected page. Search-request and player-overlay owners
 * also store it as the shared sort order. After that, the owner's page adapter cache is cleared
 * and its pages refreshed; a search-request fragment without an adapter refreshes its view
 * instead. Pull-to-refresh is then turned off.
 */
package app.prefs;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.decor.BaseAdapterCallback;
import app.search.PlayerOverlayFragment;
import app.search.SearchRequestDetailFragment;
import app.ContentFragment;
import de.zenrotec.dreamepg.MainActivity;

public final class PopupItemSelectListener implements PopupMenu.OnMenuItemClickListener {

    public final String[] items;
    public final ContentFragment owner;

    public PopupItemSelectListener(String[] items, ContentFragment owner)
    {
        this.items = items;
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item)
    {
        final String[] items = this.items;
        final ContentFragment owner = this.owner;
        final int mode = MainActivity.tabIndex;
        int index = 0;
        // If no title matches, index ends at items.length, one past the last entry; for example,
        // three items and no match give 3.
        for (String string : items) {
            if (string.equals(item.getTitle())) {
                break;
            }
            index++;
        }

        owner.onPageSelected2(index);

        boolean isSearchRequest = owner instanceof SearchRequestDetailFragment;
        if (isSearchRequest || owner instanceof PlayerOverlayFragment) {
            SearchRequestDetailFragment.sortOrder = index;
        }

        BaseAdapterCallback callback = (BaseAdapterCallback) owner.pageHolder;
        if (callback != null) {
            callback.clearCache(null);
            callback.refreshPages(true, true);
        } else if (isSearchRequest) {
            ((SearchRequestDetailFragment) owner).refreshView();
        }

        owner.setRefreshEnabled(false);

        return false;
    }

}
