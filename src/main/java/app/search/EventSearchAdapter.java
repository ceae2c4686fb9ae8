/*
 * Runs an EPG text search against the local "events" table and lists the matching events in a
 * RecyclerView. queryCursor builds the WHERE, GROUP BY and ORDER BY clauses from this instance's
 * final settings and the static search options. createColumnIndexes resolves the column positions
 * for a cursor, and createEvent turns each row into an EpgEvent that onBindViewHolder renders. The
 * constructor ends by calling reloadVisible, after every field it assigns. removeItem reloads the
 * list; setFilterText and onPageChanged only change state that the next query reads.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter2;
import app.decor.ColumnInfo;
import app.model2.EpgEvent;
import app.prefs.PreferencesManager;
import app.tasks.StringAction;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class EventSearchAdapter extends BaseEventAdapter2<EventSearchAdapter.EventViewHolder>
{
	/**
	 * Search options are static, so every adapter instance shares them and they outlive any one
	 * adapter; queryCursor reads them on each query, and hideRecordings forces showPast,
	 * titleOnly, sortByDescription and searchDescriptions to false.
	 */
	public static boolean showPast;
	public static boolean searchDescriptions;
	public static int sortMode;
	public static boolean titleOnly;
	public static boolean sortByDescription;
	public final Context context;
	public final String noDescText;
	/**
	 * Not final: setFilterText replaces it, and both the next query and the saved-search task in
	 * onPageLoaded use the new value.
	 */
	public String searchText;
	/**
	 * When non-null and its start is set, queryCursor drops events that start within ten minutes
	 * of it on its own channel.
	 */
	public final EpgEvent referenceEvent;
	public final boolean enabled;
	public final int layoutResId;
	public final boolean showAfterLabel;
	public final boolean exactTitle;
	public final boolean showTimes;
	public final boolean hideRecordings;
	/**
	 * Chooses the empty-list message, skips saving the search text in onPageLoaded and makes
	 * keepCursorOpen return false.
	 */
	public final boolean isRepeat;
	public final Integer piconSize;
	public final boolean showChannelName;

	public EventSearchAdapter(Activity activity, Activity popupActivity, ContentFragment contentFragment, RecyclerView recyclerView, String searchText, EpgEvent referenceEvent, boolean exactTitle, boolean showAfterLabel, boolean hideRecordings, boolean isRepeat, String cacheId, SearchRequestItemCallback dialogFragment, BaseAdapterCallback baseAdapterCallback, int fontId)
	{
		super(popupActivity, contentFragment, recyclerView, dialogFragment, baseAdapterCallback, fontId);
		this.cacheKey = cacheId;
		this.searchText = searchText;
		this.referenceEvent = referenceEvent;
		this.context = activity;

		this.enabled = true;
		this.showAfterLabel = showAfterLabel;
		this.isRepeat = isRepeat;
		this.exactTitle = exactTitle;
		this.showTimes = true;
		layoutResId = R.layout.listitem_event_search;
		this.hideRecordings = hideRecordings;
		// Picon size and channel-name preferences are read once here, so a changed preference only
		// applies to a newly built adapter.
		this.piconSize = PreferencesManager.init(activity).getInteger(0, "picon_size");
		this.showChannelName = PreferencesManager.init(activity).getBoolean2("show_channel_name", false);
		noDescText = context.getString(R.string.no_desc);

		reloadVisible(null, null, false);
	}

	@Override
	public final ColumnInfo createColumnIndexes(Cursor cursor)
	{
		EventSearchAdapter.ColumnIndexes columnIndexes = new EventSearchAdapter.ColumnIndexes();

		// The returned index is discarded; the call only makes a cursor without an _id column
		// throw IllegalArgumentException.
		cursor.getColumnIndexOrThrow(BaseColumns._ID);
		columnIndexes.titleIndex = cursor.getColumnIndexOrThrow("title");
		columnIndexes.startIndex = cursor.getColumnIndexOrThrow("start");
		columnIndexes.endIndex = cursor.getColumnIndexOrThrow("end");
		columnIndexes.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
		columnIndexes.durationIndex = cursor.getColumnIndexOrThrow("duration");
		columnIndexes.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
		columnIndexes.descriptionIndex = cursor.getColumnIndexOrThrow("description");
		columnIndexes.extendedDescIndex = cursor.getColumnIndexOrThrow("description_extended");
		columnIndexes.movieIndex = cursor.getColumnIndexOrThrow("movie");
		columnIndexes.timerIndex = cursor.getColumnIndexOrThrow("timer");
		columnIndexes.genreIndex = cursor.getColumnIndexOrThrow("genre"); 
		columnIndexes.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
		columnIndexes.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");

		return columnIndexes;
	}

	/**
	 * columnInfo is cast to ColumnIndexes, so it must come from createColumnIndexes on a cursor
	 * with the same columns.
	 */
	@Override
	public final EpgEvent createEvent(Cursor cursor, ColumnInfo columnInfo)
	{
		EpgEvent epgEvent = new EpgEvent();
		EventSearchAdapter.ColumnIndexes columnIndexes = (EventSearchAdapter.ColumnIndexes) columnInfo;
		
		epgEvent.sourceId = cursor.getString(columnIndexes.currentTimeIndex);
		epgEvent.setTitle(cursor.getString(columnIndexes.titleIndex));
		epgEvent.setShortDescription(cursor.getString(columnIndexes.descriptionIndex));
		epgEvent.setLongDescription(cursor.getString(columnIndexes.extendedDescIndex));
		epgEvent.id = cursor.getString(columnIndexes.eventIdIndex);
		
		//Not existing
		epgEvent.parent = null;

		epgEvent.setName(cursor.getString(columnIndexes.serviceNameIndex));
		epgEvent.setReference(cursor.getString(columnIndexes.serviceRefIndex));
		// If a start or end string fails to parse, that value stays unset and the row is still
		// returned; onBindViewHolder then shows the unknown-time text.
		try
		{
			epgEvent.setStart(parseStartDate(cursor.getString(columnIndexes.startIndex)));
		}
		catch (ParseException e)
		{
		}
		epgEvent.setDurationMinutes(cursor.getString(columnIndexes.durationIndex));
		try
		{
			epgEvent.setEnd(parseStartDate(cursor.getString(columnIndexes.endIndex)));
		}
		catch (ParseException e)
		{
		}
		// The movie, timer and genre columns are stored in width, height and timeout;
		// onBindViewHolder treats width == 1 as a movie.
		epgEvent.width = cursor.getInt(columnIndexes.movieIndex);
		epgEvent.height = cursor.getInt(columnIndexes.timerIndex);
		epgEvent.timeout = cursor.getInt(columnIndexes.genreIndex);
		epgEvent.setProgress(epgEvent.computeHash());

		return epgEvent;
	}

	/**
	 * Returns null when the helper holds no open database handle.
	 */
	@Override
	public final Cursor queryCursor() 
	{
		EpgDatabaseHelper dataSource = EpgController.getOrCreateInstance(activity).database;
		
		String search = searchText;
		EpgEvent epgEvent = referenceEvent;
		
		Cursor cursor = null;

		boolean _exactTitle = exactTitle;
		boolean _hideRecordings = hideRecordings;
		
		boolean _searchTitleOnly = titleOnly && !_hideRecordings;
		boolean _groupByDescription = sortByDescription && !_hideRecordings;
		boolean _searchDescriptions = searchDescriptions && !_hideRecordings;
		int sort = sortMode;
		boolean _showPast = showPast && !_hideRecordings;

		boolean _showTimes = showTimes;
			
		// build the GROUP BY clause
		// group by id and channel
		String groupBy = "eventid,serviceref";
		// The default grouping gives one row per event id and channel. With titleOnly it gives one
		// row per title and channel, for example three airings of "News" on one channel collapse
		// to a single row. sortByDescription splits that row again wherever the descriptions
		// differ.
		if (_searchTitleOnly)
		{
			groupBy = "title,serviceref";
			if (_groupByDescription)
			{
				groupBy = "title,serviceref,description,description_extended,serviceref";
			}
		}
		
		// build the WHERE clause
		String sqlWhere = "";

		// Worked case with descriptions on, exactTitle on and search "News": ((description LIKE
		// "%News%" OR description_extended LIKE "%News%") OR title LIKE "%News%"). The ")" that
		// the title branch appends closes the "((" opened here, so both branches must append a
		// matching ")" whenever _searchDescriptions is set.
		if (_searchDescriptions)
		{
			sqlWhere += "((description LIKE \"%";
			sqlWhere += EpgDatabaseHelper.escapeSqlString(search);
			sqlWhere += "%\" OR description_extended LIKE \"%";
			sqlWhere += EpgDatabaseHelper.escapeSqlString(search);
			sqlWhere += "%\") OR ";
		}
		if (_exactTitle)
		{
			sqlWhere += "title LIKE \"%";
			sqlWhere += EpgDatabaseHelper.escapeSqlString(search);
			
			if (!_searchDescriptions)
			{
				sqlWhere += "%\" ";
			}
			else
			{
				sqlWhere += "%\") ";
			}
		}
		else
		{
			// Without exactTitle, the title must begin with the text: "News%" matches "News at
			// Ten". The branch without showTimes matches the whole title instead, because no
			// wildcard is appended.
			if (_showTimes)
			{
				sqlWhere += "title LIKE \"";
				sqlWhere += EpgDatabaseHelper.escapeSqlString(search)+(_searchDescriptions ? "%\") " : "%\" ");
			}
			else
			{
				sqlWhere += "title LIKE \"";
				sqlWhere += EpgDatabaseHelper.escapeSqlString(search);
				
				if (!_searchDescriptions)
				{
					sqlWhere += "\" ";
				}
				else
				{
					sqlWhere += "\") ";
				}
			}
		}
		
		// Unless past events are wanted, only events whose end is not before now pass; the
		// timestamps are compared as text in the getTimestampFormat format.
		if (!_showPast)
		{
			sqlWhere += "AND ";
			sqlWhere += "end >= \"";
			Date currentDate = new Date();
			sqlWhere += EpgDatabaseHelper.getTimestampFormat().format(currentDate);
			sqlWhere += "\"";
		}
		
		// With a reference start of 20:00, a row is kept if it starts before 19:50 or after 20:10,
		// or if it is on another channel. So only the reference channel's events between 19:50 and
		// 20:10 inclusive are dropped.
		if (epgEvent != null && epgEvent.start != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(epgEvent.start);
			cal.add(Calendar.MINUTE, -10);
			sqlWhere += " AND (start < \"" + EpgDatabaseHelper.getTimestampFormat().format(cal.getTime())+ "\"";
			
			cal.add(Calendar.MINUTE, 20);
			sqlWhere += " OR start > \"" + EpgDatabaseHelper.getTimestampFormat().format(cal.getTime()) + "\"";
			
			// dont show channel with current event 
			String serviceRef = EpgDatabaseHelper.sanitizeBouquetName(epgEvent.getReference());
			sqlWhere += " OR serviceref != \"" + serviceRef + "\") ";
		}

		// Profile id 0 selects rows with no pid; any other id selects only rows tagged with that
		// pid.
		if (PreferencesManager.init(dataSource.context).getOtherProfileId() == 0)
			sqlWhere += " AND pid IS NULL ";
		else
			sqlWhere += " AND pid = " + PreferencesManager.init(dataSource.context).getOtherProfileId() + " ";
		
		// build the ORDER BY clause
		String sqlOrder = "start";
		// 1 sorts by newest start, 2 and 3 by title ascending and descending, 4 and 5 by channel
		// name ascending and descending; 0 and any other value sort by start ascending. Every mode
		// except 1 breaks ties by start.
		if (sort == 1)
		{
			sqlOrder = "start DESC";
		}
		else if (sort == 2)
		{
			sqlOrder = "title,start";
		}
		else if (sort == 3)
		{
			sqlOrder = "title DESC,start";
		}
		else if (sort == 4)
		{
			sqlOrder = "servicename,start";
		}
		else if (sort == 5)
		{
			sqlOrder = "servicename DESC,start";
		}
		
		SQLiteDatabase database = dataSource.database;
		if (database != null)
			cursor = database.query("events", null, sqlWhere, null, groupBy, null, sqlOrder);
		
		return cursor; 
	}

	/**
	 * Clears the cached row at i and stores the scroll position under cacheKey when a controller
	 * exists, then reruns the query.
	 */
	@Override
	public final void removeItem(int i)
	{
		resetCache(i);
		if (controller != null)
			ContentFragment.savePosition(recyclerView, cacheKey);

		reloadVisible(null, null, false);
	}

	@Override
	public final boolean isSelectionMode()
	{
		return true;
	}

	/**
	 * Besides the base check, two events count as the same when they share a non-null reference,
	 * the same start in seconds and an equal non-null title.
	 */
	@Override
	public final boolean bothEventsNull(EpgEvent oldItem, EpgEvent newItem)
	{
		return super.bothEventsNull(oldItem, newItem)  || (oldItem.getReference() != null && oldItem.getReference().equals(newItem.getReference()) && oldItem.getStartSeconds() == newItem.getStartSeconds() && oldItem.getTitle() != null && oldItem.getTitle().equals(newItem.getTitle()));
	}

	/**
	 * enabled is always true from the constructor, so every call is passed to the base class.
	 */
	@Override
	public final boolean toggleSelection(View view, EpgEvent epgEvent)
	{
		if (enabled)
		{
			super.toggleSelection(view, epgEvent);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Events with hasImage are drawn as blank rows: text is cleared and channel, logo and after
	 * views are hidden. dateLabel is null-checked because the layout may not contain that view.
	 */
	@Override
	public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos)
	{
		EventViewHolder holder = (EventViewHolder) viewHolder;

		EpgEvent epgEvent = getItemAt(pos, true);

		if (epgEvent.hasImage)
		{
			holder.titleLabel.setText("");
			holder.timeLabel.setText("");
			holder.logoImageButton.setVisibility(View.GONE);
			holder.logoButton.setVisibility(View.GONE);
			holder.channelNameLabel.setVisibility(View.GONE);
			holder.afterLabel.setVisibility(View.GONE);
			if (holder.dateLabel != null)
				holder.dateLabel.setVisibility(View.GONE);
		}
		else
		{
			// A code of -1 keeps the layout's text sizes; otherwise the title uses the icon-size
			// code and the time and after labels use the list-mode code, in sp.
			if (getIconSizeCode() != -1)
			{
				holder.titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getIconSizeCode());

				holder.afterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getListModeCode());
				holder.timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, getListModeCode());
			}
			bindClickListeners(viewHolder.itemView, epgEvent, false);
			updateSelectionBackground(viewHolder.itemView, epgEvent);
			
			applyBackgroundColor(holder.leftLayout);

			holder.titleLabel.setText(epgEvent.getTitle());
			// A null start or end, left by a parse failure in createEvent, throws here and the
			// catch shows the unknown text instead.
			try
			{
				Date start = epgEvent.start;
				holder.timeLabel.setText(EpgController.getOrCreateInstance(context).formatDate(start, false) + " " + EpgDatabaseHelper.getTimeFormat().format(start) + " - " + EpgDatabaseHelper.getTimeFormat().format(epgEvent.end) + " ");
			}
			catch (Exception e)
			{
				holder.timeLabel.setText(R.string.unknown);
			}

			bindPicon(epgEvent.getReference(), epgEvent.getName(), holder.logoImageButton, holder.logoButton, pos, !showAfterLabel, epgEvent, holder.channelNameLabel, false, showChannelName, piconSize, tabletLayout);

			boolean movie = epgEvent.width == 1;

			boolean timer = bindTimerIcon(holder.timerButton, epgEvent, false);
			bindMovieButton(holder.movieButton, movie, epgEvent);

			// If the combined description comes back empty, the localized no-description text is
			// shown.
			String shortDesc = EpgController.joinAndTruncate(epgEvent.shortDesc, epgEvent.longDesc, 200);

			if (shortDesc.length() == 0)
			{
				shortDesc = noDescText;
			}

			holder.afterLabel.setText(shortDesc);

			// The placeholder view is shown only when bindTimerIcon returns false.
			holder.placeHolderView.setVisibility(!timer ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	@NonNull
	public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// The row view is inflated without attaching it to the parent, because RecyclerView adds
		// it later.
		return new EventViewHolder(LayoutInflater.from(activity).inflate(layoutResId, parent, false));
	}

	public static final class EventViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView afterLabel;
		public final TextView timeLabel;
		public final TextView titleLabel;
		public final TextView dateLabel;
		public final ImageButton timerButton;
		public final ImageButton movieButton;
		public final ImageButton logoImageButton;
		public final Button logoButton;
		public final LinearLayout leftLayout;
		public final View placeHolderView;
		public final TextView channelNameLabel;

		public EventViewHolder(@NonNull View itemLayoutView)
		{
			super(itemLayoutView);
			titleLabel = itemLayoutView.findViewById(R.id.eventNameLabel);
			timeLabel = itemLayoutView.findViewById(R.id.eventTimeLabel);
			afterLabel = itemLayoutView.findViewById(R.id.eventAfterlabel);
			dateLabel = itemLayoutView.findViewById(R.id.eventDateLabel);
			movieButton = itemLayoutView.findViewById(R.id.imageButtonMovieMini);
			logoImageButton = itemLayoutView.findViewById(R.id.imageButtonLogo);
			logoButton = itemLayoutView.findViewById(R.id.buttonLogo);
			timerButton = itemLayoutView.findViewById(R.id.imageButtonTimer);
			leftLayout = itemLayoutView.findViewById(R.id.layoutLeft);
			placeHolderView = itemLayoutView.findViewById(R.id.placeHolderView);
			channelNameLabel = itemLayoutView.findViewById(R.id.channelName);
		}
	}

	/**
	 * Reports the total match count under "EPG_SEARCH_COUNT" and, for searches that are not repeat
	 * lookups, queues a StringAction that carries the search text.
	 */
	@Override
	public final void onPageLoaded(int totalCount, List<EpgEvent> events)
	{

		EpgController.getOrCreateInstance(context).runTask(totalCount, "EPG_SEARCH_COUNT");
		if (!isRepeat)
			TaskManager.getInstance(context).addTask(new StringAction("Save search query: "+searchText, searchText));
	}

	@Override
	public final int getEmptyMessageId()
	{
		if (isRepeat)
			return R.string.no_repeats;
		else
			return R.string.no_search_data_found;
	}

	@Override
	public final String getEmptyText()
	{
		return context.getString(R.string.prev_event_epg);
	}

	@Override
	public final String getHeaderText()
	{
		return context.getString(R.string.next_event_epg);
	}

	@Override
	public final void setFilterText(String text)
	{
		searchText = text;
	}

	/**
	 * Writes the static sortMode, so the next query of every instance uses the new order.
	 */
	@Override
	public final void onPageChanged(int i)
	{
		sortMode = i;
	}

	/**
	 * Cursor column positions resolved by createColumnIndexes and read back by createEvent.
	 */
	public static final class ColumnIndexes implements ColumnInfo
	{
		public int titleIndex;
		public int startIndex;
		public int endIndex;
		public int durationIndex;
		public int serviceRefIndex;
		public int serviceNameIndex;
		public int descriptionIndex;
		public int extendedDescIndex;
		public int movieIndex;
		public int timerIndex;
		public int genreIndex;
		public int currentTimeIndex;
		public int eventIdIndex;
	}

	@Override
	public final boolean keepCursorOpen()
	{
		return !isRepeat;
	}
}
