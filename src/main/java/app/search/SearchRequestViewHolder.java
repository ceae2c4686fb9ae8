package app.search;

import android.widget.TextView;

import app.model2.RowHolder;

/** Views and cursor column indexes of one row of listitem_searchrequest (table searchrequests). */
public final class SearchRequestViewHolder implements RowHolder {

	public TextView nameLabel;
	public TextView timeLabel;
	public TextView afterLabel;

	/**
	 * Indexes into the cursor of table searchrequests. One that is never set stays 0, the first
	 * column.
	 */
	public int titleColumn;
	public int matchColumn;
	public int enabledColumn;
	public int dtFromColumn;
	public int dtToColumn;
	public int lastBeginColumn;
	public int endTimeColumn;
	public int serviceRefsColumn;
	public int bouquetsColumn;
	public int fullTextColumn;
	public int excludeColumn;
	public int includeColumn;
	public int typeColumn;
}
