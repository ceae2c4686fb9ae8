package app.search;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.RowHolder;

/**
 * Views and cursor column indexes of one row of listitem_event_search (events found by a search request,
 * the search preview, the autotimer preview). The adapters name the same columns differently; each set is kept.
 */
public final class EventSearchViewHolder implements RowHolder {

	// Views
	public TextView titleView;
	public TextView timeView;
	public TextView afterView;
	public TextView channelNameView;
	public TextView nameLabel;
	public TextView titleLabel;
	public TextView timeLabel;
	public TextView afterLabel;
	public TextView descriptionLabel;
	public TextView channelLabel;
	public TextView channelNameLabel;
	/**
	 * There are three logo fields of different widget types because the adapters name the logo
	 * differently.
	 */
	public ImageButton logoImage;
	public ImageButton logoImageButton;
	public Button logoButton;
	public ImageButton timerButton;
	public ImageButton movieButton;
	public LinearLayout layoutLeft;
	public View placeholderView;
	public View placeHolder;

	// Column indexes (EventSearchAdapter2, AutoTimerPreviewAdapter)
	public int titleIndex;
	public int startIndex;
	public int endIndex;
	public int durationIndex;
	public int serviceRefIndex;
	public int serviceNameIndex;
	public int descriptionIndex;
	public int extendedIndex;
	public int extendedDescriptionIndex;
	public int currentTimeIndex;
	public int eventIdIndex;
	public int movieIndex;
	public int timerIndex;

	// Column indexes (EventSearchListAdapter)
	public int titleColumn;
	public int startColumn;
	public int endColumn;
	public int durationColumn;
	public int serviceRefColumn;
	public int serviceNameColumn;
	public int descriptionColumn;
	public int descriptionExtColumn;
	public int currentTimeColumn;
	public int eventIdColumn;
	public int movieColumn;
	public int timerColumn;
}
