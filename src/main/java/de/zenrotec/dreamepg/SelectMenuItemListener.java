/*
 * Maps the clicked popup item's title to its index in items, selects that page on the fragment,
 * then clears and refreshes its page adapter.
 */
package de.zenrotec.dreamepg;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.decor.BaseAdapterCallback;

import app.ContentFragment;

public final class SelectMenuItemListener implements PopupMenu.OnMenuItemClickListener
{
	private final ContentFragment fragment;
	private final String[] items;
	public SelectMenuItemListener(final String[] items, final ContentFragment fragment)
	{
		this.items = items;
		this.fragment = fragment;
	}
	@Override
	public final boolean onMenuItemClick(MenuItem item)
	{
		// Example: items {"Day","Week"} and title "Week" give 1; a title with no match gives
		// items.length.
		int seltype = 0;
		for (String type : this.items)
		{
			if (type.equals(item.getTitle()))
			{
				break;
			}
			seltype++;
		}

		fragment.onPageSelected2(seltype);

		// pageHolder must implement BaseAdapterCallback or the cast throws; null skips the
		// refresh.
		BaseAdapterCallback outerAdapter = (BaseAdapterCallback) fragment.pageHolder;

		if(outerAdapter != null) {
			outerAdapter.clearCache(null);
			outerAdapter.refreshPages(true, true);
		}
		return true;
	}
}
