/*
 * Backs the recorded-movie lists with database cursors, turning each cursor row into an EpgEvent
 * and binding it to a row view that shows the title, date, length and size, a progress bar, a
 * timer or group icon, a stream button and a cover, picon or filmstrip image. The constructor
 * reads preferences, builds a recolored filmstrip bitmap and calls reloadVisible, which leads the
 * base adapter to queryCursor, createColumnIndexes and createEvent. The RecyclerView id stored in
 * listMode picks the query, and the static sortOrder is shared by every instance. Setting
 * virtualFolderName, in openEventDetails, narrows the query to one title group; closeVirtualFolder
 * clears it and reloads.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter2;
import app.decor.ColumnInfo;
import app.detail.ItemClickListener;
import app.model2.EpgEvent;
import app.model2.NumberValue;
import app.model2.PathHistory;
import app.prefs.PreferencesManager;
import app.search.EventSearchAdapter;
import app.timer.AutoTimer;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

public final class MovieRecyclerViewAdapter extends BaseEventAdapter2<MovieRecyclerViewAdapter.MovieViewHolder> {

	/**
	 * Shared by all adapters of this class; -1 means it is not loaded yet, so the first
	 * constructor reads it from the "movie_sort" preference, and onPageChanged overwrites it
	 * later.
	 */
	public static int sortOrder = -1;
	public final int layoutResId;
	public final boolean exactTitle;
	public final boolean disablePicons;
	/**
	 * Holds the constructor's dual flag; keepCursorOpen returns its inverse.
	 */
	public final boolean cursorClosable;
	/**
	 * Width in pixels that the placeholder view gets when the progress bar is shown; it is zero
	 * when the bar is hidden.
	 */
	public final int progressWidth;
	public final Integer piconSize;
	public final String noDescText;
	public final String updateMoviesText;
	public final String virtualFolderText;
	public final boolean showChannelName;
	public final Bitmap filmstripBitmap;
	public final boolean showProgress;
	public final boolean showCoverList;
	public final Context context;
	/**
	 * Passed to the search query along with filterText when listMode is 2.
	 */
	public final EpgEvent referenceEvent;
	/**
	 * When true, rows whose rank is above 1 are drawn as a folder, and opening one sets
	 * virtualFolderName instead of showing details.
	 */
	public boolean virtualFolder;
	public boolean showStreamButton;
	/**
	 * Passed unchanged to every queryEvents call; this class only reads it.
	 */
	public String locationFilter;
	/**
	 * Non-null while a virtual folder is open; each queryEvents call receives it, so the list
	 * shows only that group.
	 */
	public String virtualFolderName;
	public String filterText;
	/**
	 * Holds the id of the linked RecyclerView; queryCursor picks its query from it: 0 is the trash
	 * dir, 1 is all locations, 2 is the movie dir or a search, and 3 or more is an index into the
	 * stored locations.
	 */
	public int listMode;

	/**
	 * The linkedView must be a RecyclerView, since it is cast for super and for its id. The
	 * constructor ends with reloadVisible, so every field the query and binding read is set before
	 * that call.
	 */
	public MovieRecyclerViewAdapter(Context context, int layout, Activity activity, ContentFragment fragment, View linkedView,
			String filterString, EpgEvent referenceEvent, String cacheKey, MovieDiffCallback movieListListener,
			boolean isPiconWidthLarge, boolean dual, BaseAdapterCallback callback, int maxCursorRows) {

		super(activity, fragment, (RecyclerView) linkedView, movieListListener, callback, maxCursorRows);

		this.cacheKey = cacheKey;
		this.filterText = filterString;
		this.layoutResId = layout;
		this.referenceEvent = referenceEvent;
		this.exactTitle = true;
		this.disablePicons = false;
		this.context = context;
		this.listMode = ((RecyclerView) linkedView).getId();
		this.cursorClosable = dual;
		this.progressWidth = EpgController.dpToPx(30);
		this.noDescText = context.getString(R.string.no_desc);
		this.updateMoviesText = context.getString(R.string.upd_movies);
		this.virtualFolderText = context.getString(R.string.virtual_folder);
		this.showProgress = PreferencesManager.init(context).getBoolean2("check_show_progress", true);
		this.virtualFolder = PreferencesManager.init(context).getBoolean2("virtual_folder", true);
		this.piconSize = PreferencesManager.init(context).getInteger(0, "picon_size");
		this.showChannelName = PreferencesManager.init(context).getBoolean2("show_channel_name", false);

		// Prepare filmstrip bitmap
		int resourceId = EpgController.getOrCreateInstance(context).isPiconWidthLarge() ? R.attr.filmstrip_large : R.attr.filmstrip;
		EpgController controller = EpgController.getOrCreateInstance(ContentFragment.mainActivity);
		Resources resources = this.activity.getResources();
		int attribute = EpgController.getOrCreateInstance(this.activity).getThemeAttr(resourceId);
		// The filmstrip is recolored once here and reused for each row that has no cover and no
		// picon.
		Bitmap originalFilmstrip = BitmapFactory.decodeResource(resources, attribute);
		int color = EpgController.getOrCreateInstance(this.activity).getThemeColor(ContentFragment.mainActivity, R.attr.colorFilmstrip);
		Paint colorFilterPaint = new Paint();
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
		colorFilterPaint.setColorFilter(colorFilter);
		// SRC_IN keeps the alpha of each source pixel but takes the theme color, so the filmstrip
		// shape is drawn in the filmstrip color on a new ARGB_8888 bitmap.
		Bitmap recoloredFilmstrip = Bitmap.createBitmap(originalFilmstrip.getWidth(), originalFilmstrip.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(recoloredFilmstrip);
		canvas.drawBitmap(originalFilmstrip, 0, 0, colorFilterPaint);
		this.filmstripBitmap = recoloredFilmstrip;
		this.showCoverList = PreferencesManager.getInstance().getBoolean2("check_show_cover_list", false);
		this.showStreamButton = PreferencesManager.init(ContentFragment.mainActivity).getBoolean2("show_stream_button", true);

		// A sort value that does not parse as an integer falls back to 3, the same as the
		// preference default.
		if (sortOrder == -1) {
			try {
				sortOrder = Integer.parseInt(PreferencesManager.init(context).getString2("movie_sort", "3"));
			} catch (Exception e) {
				sortOrder = 3;
			}
		}

		this.listMode = ((RecyclerView) linkedView).getId();

		reloadVisible(null, null, isPiconWidthLarge);
	}

	/**
	 * Makes a readable location from a recording path. If the movie dir were "/media/hdd/movie/",
	 * then the path "/media/hdd/movie/Series/" gives the movielocation text followed by " Series",
	 * with the trailing slash cut. A path equal to the movie dir shows the location_default text,
	 * and ".Trash" shows the trash text. A null path returns only the prefix, or "" when addPrefix
	 * is false. With addPrefix false the result starts with a space.
	 */
	public static String buildLocationText(Context context, String path, boolean addPrefix) {
		String base = context.getString(R.string.movielocation);
		String prefix = addPrefix ? base : "";
		if (path == null)
			return prefix;
		// replace removes every occurrence of the movie-dir string, not only the leading one.
		String location = path;
		if (location.startsWith(EpgController.getOrCreateInstance(context).getMovieDir(true)))
			location = location.replace(EpgController.getOrCreateInstance(context).getMovieDir(true), "");
		if (location.length() == 0)
			location = context.getString(R.string.location_default);
		else if (location.equals(".Trash"))
			location = context.getString(R.string.trash);
		prefix = prefix + " " + location;
		// The slash check runs on the joined text, so it also cuts the slash when the path is
		// outside the movie dir.
		if (prefix.endsWith("/"))
			prefix = prefix.substring(0, prefix.length() - 1);
		return prefix;
	}

	/**
	 * Every column except groupCount is required; getColumnIndexOrThrow throws
	 * IllegalArgumentException if one is absent, so a query with a different schema fails here
	 * rather than while binding.
	 */
	@Override public final ColumnInfo createColumnIndexes(Cursor cursor) {
		MovieColumnIndexes indexes = new MovieColumnIndexes();

		// Fails early if the id column is missing
		cursor.getColumnIndexOrThrow("_id");
		indexes.titleIndex = cursor.getColumnIndexOrThrow("title");
		indexes.fileIndex = cursor.getColumnIndexOrThrow("file");
		indexes.sizeIndex = cursor.getColumnIndexOrThrow("size");
		indexes.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
		indexes.serviceRefFileIndex = cursor.getColumnIndexOrThrow("servicereffile");
		indexes.lengthIndex = cursor.getColumnIndexOrThrow("length");
		indexes.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
		indexes.descriptionIndex = cursor.getColumnIndexOrThrow("description");
		indexes.descriptionExtIndex = cursor.getColumnIndexOrThrow("descriptionext");
		indexes.locationIndex = cursor.getColumnIndexOrThrow("location");
		indexes.timeIndex = cursor.getColumnIndexOrThrow("time");
		indexes.coverIndex = cursor.getColumnIndexOrThrow("cover");
		indexes.pidIndex = cursor.getColumnIndexOrThrow("pid");
		indexes.seenIndex = cursor.getColumnIndexOrThrow("seen");
		// groupCount is optional: getColumnIndex gives -1 when the query has no grouping, and
		// createEvent then leaves rank unset.
		indexes.groupCountIndex = cursor.getColumnIndex("groupCount");
		indexes.tagsIndex = cursor.getColumnIndexOrThrow("tags");

		return indexes;
	}

	/**
	 * Maps one cursor row onto EpgEvent fields, some of them reused for movie data: the file goes
	 * to serviceName, the size in bytes to eventId, the tags to description, the seen value to
	 * starRating and the pid to width. onBindViewHolder and bothEventsNull read these fields back
	 * in the same sense.
	 */
	@Override public final EpgEvent createEvent(Cursor cursor, ColumnInfo baseColumnInfo) {
		EpgEvent event = new EpgEvent();
		MovieColumnIndexes indexes = (MovieColumnIndexes) baseColumnInfo;

		// A time value that fails to parse is ignored and leaves start unset; the date formatting
		// in onBindViewHolder then fails and shows the unknown text.
		try {
			event.setStart(parseStartDate(cursor.getString(indexes.timeIndex)));
		} catch (ParseException e) {}

		event.setTitle(cursor.getString(indexes.titleIndex));
		event.setShortDescription(cursor.getString(indexes.descriptionIndex));
		event.setLongDescription(cursor.getString(indexes.descriptionExtIndex));
		event.parent = null;
		event.setName(cursor.getString(indexes.serviceNameIndex));
		event.setReference(cursor.getString(indexes.serviceRefIndex));

		try {
			event.setStart(parseStartDate(cursor.getString(indexes.timeIndex)));
		} catch (ParseException e) {}

		// recalculateEnd must follow durationSeconds so that the end time comes from the new
		// length.
		event.durationSeconds = cursor.getInt(indexes.lengthIndex);
		event.recalculateEnd();
		event.setPath(cursor.getString(indexes.locationIndex));
		event.serviceName = cursor.getString(indexes.fileIndex);
		event.subtitle = cursor.getString(indexes.serviceRefFileIndex);
		event.eventId = cursor.getLong(indexes.sizeIndex);
		event.description = cursor.getString(indexes.tagsIndex);

		// getInt never returns null, so only the sign matters. A positive seen value is stored as
		// starRating and later drawn as the progress in minutes.
		Integer seen = cursor.getInt(indexes.seenIndex);
		if (seen != null && seen > 0) {
			event.starRating = seen;
			event.hasRating = true;
		} else {
			event.starRating = 0;
			event.hasRating = false;
		}

		// A pid of 1 marks the row as processing in onBindViewHolder: no click listeners, disabled
		// colors and the wait_movie_move text.
		event.width = cursor.getInt(indexes.pidIndex);

		if (indexes.groupCountIndex >= 0)
			event.rank = cursor.getInt(indexes.groupCountIndex);

		// Covers are decoded only when the cover list is on. An empty blob or data BitmapFactory
		// cannot decode leaves picture null, and the row falls back to a picon or the filmstrip.
		if (showCoverList) {
			byte[] coverData = cursor.getBlob(indexes.coverIndex);
			if (coverData != null && coverData.length > 0)
				event.picture = BitmapFactory.decodeStream(new ByteArrayInputStream(coverData));
		}

		event.setProgress(event.computeHash());

		return event;
	}

	/**
	 * Returns null when a query throws or when listMode points past the stored locations; any
	 * exception is logged and not rethrown. Each branch also posts the row count and total size
	 * (totalSizeGb) under its own task name, so the counts stay in step with the query shown.
	 */
	@Override public final Cursor queryCursor() {
		Cursor cursor = null;

		try {
			if (this.listMode == 0) {
				cursor = EpgController.getOrCreateInstance(activity).database.queryEvents(sortOrder, EpgController.getOrCreateInstance(activity).getTrashDir(),
						locationFilter, virtualFolderName, virtualFolder);
				NumberValue numberValue = new NumberValue();
				numberValue.position = cursor.getCount();
				numberValue.rating = EpgController.getOrCreateInstance(activity).database.totalSizeGb(cursor);
				EpgController.getOrCreateInstance(activity).runTask(numberValue, "MOVIES_COUNT_TRASH");
			} else if (this.listMode == 1) {
				// A null location here queries all locations.
				cursor = EpgController.getOrCreateInstance(activity).database.queryEvents(sortOrder, null, locationFilter, virtualFolderName, virtualFolder);
				NumberValue numberValue = new NumberValue();
				numberValue.position = cursor.getCount();
				numberValue.rating = EpgController.getOrCreateInstance(activity).database.totalSizeGb(cursor);
				EpgController.getOrCreateInstance(activity).runTask(numberValue, "MOVIES_COUNT_ALL");
			} else if (this.listMode == 2 && this.filterText == null) {
				// listMode 2 without a filter lists the default movie dir.
				cursor = EpgController.getOrCreateInstance(activity).database.queryEvents(sortOrder,
						EpgController.getOrCreateInstance(activity).getMovieDir(true), locationFilter, virtualFolderName, virtualFolder);
				NumberValue numberValue = new NumberValue();
				numberValue.position = cursor.getCount();
				numberValue.rating = EpgController.getOrCreateInstance(activity).database.totalSizeGb(cursor);
				EpgController.getOrCreateInstance(activity).runTask(numberValue, "MOVIES_COUNT_DEFAULT");
			} else if (this.listMode == 2 && this.filterText != null) {
				// A non-null filterText turns listMode 2 into a title search, using the shared
				// search flags from EventSearchAdapter.
				cursor = EpgController.getOrCreateInstance(activity).database.getMoviesSearchCursor(this.filterText, this.referenceEvent, this.exactTitle,
						EventSearchAdapter.searchDescriptions, sortOrder, EventSearchAdapter.titleOnly);
				NumberValue numberValue = new NumberValue();
				numberValue.position = cursor.getCount();
				numberValue.rating = EpgController.getOrCreateInstance(activity).database.totalSizeGb(cursor);
				EpgController.getOrCreateInstance(activity).runTask(numberValue, "MOVIE_SEARCH_COUNT");
			} else {
				// Lists from 3 up map to the stored locations by index listMode - 2, so listMode 3
				// reads paths.get(1).
				PathHistory pathHistory = EpgController.getOrCreateInstance(activity).getLocations(null, true, false);
				if (pathHistory.paths.size() > this.listMode - 2) {
					String path = (String) pathHistory.paths.get(this.listMode - 2);
					cursor = EpgController.getOrCreateInstance(activity).database.queryEvents(sortOrder, path, locationFilter, virtualFolderName, virtualFolder);
					NumberValue numberValue = new NumberValue();
					numberValue.position = cursor.getCount();
					numberValue.rating = EpgController.getOrCreateInstance(activity).database.totalSizeGb(cursor);
					// order carries the location index so the count can be tied to its list.
					numberValue.order = this.listMode - 2;
					EpgController.getOrCreateInstance(activity).runTask(numberValue, "MOVIES_COUNT_OTHER");
				}
			}
		} catch (Exception e) {
			// Failures are swallowed here, so callers must handle a null cursor.
			EpgController.logException("Error in MovieRecyclerViewAdapter", e);
		}

		return cursor;
	}

	/**
	 * Opening a grouped row enters a virtual folder instead of showing details; closeVirtualFolder
	 * undoes it.
	 */
	@Override public final void openEventDetails(EpgEvent event) {
		// Open a virtual folder if the event groups more than one movie and the option is enabled
		if (event.rank > 1 && virtualFolder) {
			// The folder name is the title with its episode suffix stripped, the same text the
			// group row shows as its title.
			virtualFolderName = EpgController.stripEpisodeSuffix(event.title);
			// Resetting the cache and reloading makes queryCursor run again with the new
			// virtualFolderName.
			removeItem(listMode);
			EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(ContentFragment.mainActivity.getString(R.string.close_virtual_folder), "SHOW_BOTTOM_CHIP");
		} else {
			super.openEventDetails(event);
		}
	}

	/**
	 * Despite the name, this works as an equality test. Besides the base check, two rows match
	 * when the file name, title, length in whole minutes and size in bytes agree. For example,
	 * 3599 s and 3540 s are both 59 minutes and count as equal.
	 */
	@Override public final boolean bothEventsNull(EpgEvent event1, EpgEvent event2) {
		// If super returns true, we are done
		if(super.bothEventsNull(event1, event2))
			return true;
		// If super returns false we make an extra check
		if (event1.serviceName != null
				&& event1.serviceName.equals(event2.serviceName)
				&& event1.getTitle() != null
				&& event1.getTitle().equals(event2.getTitle())
				&& (event1.durationSeconds / 60) == (event2.durationSeconds / 60)
				&& event1.eventId.equals(event2.eventId)) {
			return true;
		}
		return false;
	}

	/**
	 * The listMode parameter selects which cache to reset; the reload then queries again with the
	 * current filters.
	 */
	@Override public final void removeItem(int listMode) {
		resetCache(listMode);
		reloadVisible(null, null, false);
	}

	@NonNull @Override public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(this.activity).inflate(this.layoutResId, parent, false);
		return new MovieViewHolder(view);
	}

	@Override public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int position) {
		MovieViewHolder holder = (MovieViewHolder) baseHolder;

		// The true flag is passed to getItemAt as the base adapter defines it.
		EpgEvent event = getItemAt(position, true);

		// Clear and hide the row contents
		if (event.hasImage) {
			holder.titleLabel.setText("");
			holder.timeLabel.setText("");
			holder.afterLabel.setText("");
			if (holder.progressBar != null)
				holder.progressBar.setVisibility(View.GONE);
			holder.logoImageButton.setVisibility(View.GONE);
			if (holder.streamButton != null)
				holder.streamButton.setVisibility(View.GONE);
			holder.logoButton.setVisibility(View.GONE);
			holder.channelLabel.setVisibility(View.GONE);
			if (holder.locationLabel != null)
				holder.locationLabel.setVisibility(View.GONE);
			return;
		}

		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the sizes are in scaled pixels; -1 keeps the
		// layout's own sizes.
		if (getIconSizeCode() != -1) {
			holder.titleLabel.setTextSize(2, getIconSizeCode());
			holder.afterLabel.setTextSize(2, getListModeCode());
			holder.timeLabel.setTextSize(2, getListModeCode());
		}

		// Rows marked by pid 1 get no click listeners, so they cannot be opened or selected while
		// the wait text shows.
		boolean isProcessing = event.width == 1;
		if (!isProcessing)
			bindClickListeners(holder.itemView, event, false);

		updateSelectionBackground(holder.itemView, event);

		// Grouped rows show the stripped title and a count line such as "3 " plus the upd_movies
		// text; the size is appended below.
		if (event.rank > 1 && virtualFolder) { // Virtual folder with more than 1 event
			String folderTitle = EpgController.stripEpisodeSuffix(event.title);
			holder.titleLabel.setText(folderTitle != null ? folderTitle : "");
			holder.afterLabel.setText(event.rank + " " + this.updateMoviesText + "\n");
		} else { // Normal folder
			holder.titleLabel.setText(event.getTitle() != null ? event.getTitle() : "");
		}

		// startDate and sizeText live outside the try because the search-list time text near the
		// end reuses them.
		Date startDate = null;
		String sizeText = "";
		try {
			startDate = event.start;
			String dateText = EpgController.getOrCreateInstance(context).formatDate(startDate, false, false, false, true, false) + " "
					+ EpgDatabaseHelper.getTimeFormat().format(startDate);
			// eventId holds the size in bytes; dividing by 2^30 gives GB, so 2147483648 bytes
			// shows as "2.0 GB".
			double sizeGB = event.eventId / 1.073741824E9;
			DecimalFormat decimalFormat = new DecimalFormat("#0.0");
			// Integer division drops seconds: 5399 s is 89 minutes.
			int durationMinutes = event.durationSeconds / 60;
			if (event.rank > 1 && virtualFolder) {
				sizeText = decimalFormat.format(sizeGB) + " GB";
				holder.afterLabel.setText(holder.afterLabel.getText().toString() + sizeText);
				holder.timeLabel.setText(this.virtualFolderText);
			} else {
				// Only durationMinutes decides here, because this branch already excludes grouped
				// rows. A length of 0 shows the size alone, for example "date (2.0 GB)".
				if (durationMinutes > 0 && (!virtualFolder || (event.rank < 2))) {
					sizeText = durationMinutes + " " + context.getString(R.string.minutes_short) + " / " + decimalFormat.format(sizeGB) + " GB";
					holder.timeLabel.setText(dateText + " (" + sizeText + ")");
				} else {
					sizeText = decimalFormat.format(sizeGB) + " GB";
					holder.timeLabel.setText(dateText + " (" + sizeText + ")");
				}
			}
			// A failure in the progress block is ignored so the time text already set stays.
			try {
				int progress = event.starRating;
				if (holder.progressBar != null) {
					// The bar is shown for single rows only. The seen value is set against the
					// length in minutes, so 45 on a 90-minute movie fills half the bar.
					if (this.showProgress && progress != 0 && (!virtualFolder || (event.rank == 1))) {
						holder.progressBar.setMax(durationMinutes);
						holder.progressBar.setProgress(progress);
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.placeHolder.getLayoutParams().width = progressWidth;
					} else {
						holder.progressBar.setVisibility(View.GONE);
						holder.placeHolder.getLayoutParams().width = 0;
					}
				}
			} catch (Exception e) {}
		} catch (Exception e) {
			// Any failure in the date or size text, such as a missing start date, shows the
			// unknown text.
			holder.timeLabel.setText(R.string.unknown);
		}

		// True when the timer or stream button is shown
		boolean showInfoRow = false;

		// Layouts without a timer button skip both the group icon and the stream button logic,
		// leaving showInfoRow false.
		if (holder.timerButton != null) {
			int resourceId = 0;

			if (event.rank > 1 && virtualFolder) {  // Use event rank as icon
				// Ranks 2 to 9 get their own icon, and every rank from 10 up shares the 9_plus
				// icon.
				switch (event.rank) {
					case 2:
						resourceId = R.attr.icon_multiple_2;
						break;
					case 3:
						resourceId = R.attr.icon_multiple_3;
						break;
					case 4:
						resourceId = R.attr.icon_multiple_4;
						break;
					case 5:
						resourceId = R.attr.icon_multiple_5;
						break;
					case 6:
						resourceId = R.attr.icon_multiple_6;
						break;
					case 7:
						resourceId = R.attr.icon_multiple_7;
						break;
					case 8:
						resourceId = R.attr.icon_multiple_8;
						break;
					case 9:
						resourceId = R.attr.icon_multiple_9;
						break;
					default:
						resourceId = R.attr.icon_multiple_9_plus;
						break;
				}

				// Show the group count icon
				holder.timerButton.setImageDrawable(EpgController.getOrCreateInstance(activity).getThemeDrawable(resourceId));
				holder.timerButton.setVisibility(View.VISIBLE);

				// Hide stream button
				if (holder.streamButton != null)
					holder.streamButton.setVisibility(View.GONE);

				// Handle clicks on the group count icon
				holder.timerButton.setOnClickListener(new ItemClickListener(this, event, 2));

				showInfoRow = true;
			} else {
				// Lookup existing timer (if available)
				AutoTimer existingTimer = EpgController.getOrCreateInstance(activity).findTimer(event);

				// Check if it's currently recording
				Date currentTime = EpgController.getServerDate();
				// Recording means a matching timer whose start and end enclose the current server
				// time.
				boolean isRecording = (existingTimer != null
						&& existingTimer.startTime.getTime() < currentTime.getTime()
						&& existingTimer.endTime.getTime() > currentTime.getTime());

				// During a search the icon is always bound, so search rows keep their timer state
				// even with no active timer.
				boolean shouldShowIcon = (isRecording || (existingTimer != null && existingTimer.startMargin == 1) || (this.filterText != null && !this.filterText.isEmpty()));

				boolean iconDisplayed = (existingTimer != null && existingTimer.isUnset());

				// Only bind icon if required
				if (shouldShowIcon || iconDisplayed) {
					// bindTimerIcon reports whether an icon is shown, and that decides showInfoRow
					// unless the stream button sets it below.
					showInfoRow = bindTimerIcon(holder.timerButton, event, isRecording);
				} else if (this.filterText == null || this.filterText.isEmpty()) {
					holder.timerButton.setVisibility(View.GONE);
				}

				// Show or hide stream button
				if (holder.streamButton != null) {
					if (this.showStreamButton)
						holder.streamButton.setVisibility(View.VISIBLE);
					else
						holder.streamButton.setVisibility(View.GONE);
				}

				// A visible stream button counts as info row content even when no timer icon is
				// shown.
				if (this.showStreamButton)
					showInfoRow = true;
			}
		}

		// The placeholder fills the space only when no timer or stream button is shown.
		if (holder.placeHolder != null)
			holder.placeHolder.setVisibility(!showInfoRow ? View.VISIBLE : View.GONE);

		// Logo section (show picon or cover)
		if (this.showCoverList && event.picture != null) {
			// A decoded cover replaces both the picon and the channel label.
			holder.channelLabel.setVisibility(View.GONE);
			holder.logoImageButton.setImageBitmap(event.picture);
			holder.logoButton.setVisibility(View.GONE);
			holder.logoImageButton.setVisibility(View.VISIBLE);
			holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			if (EpgController.getOrCreateInstance(context).isPiconWidthLarge()) {
				holder.logoImageButton.getLayoutParams().width = computeWidth(this.piconSize, true, this.tabletLayout) + this.iconWidthExtra;
				// The search list (listMode 2 with a filter) uses a fixed height in pixels instead
				// of MATCH_PARENT.
				if (this.listMode == 2 && this.filterText != null)
					holder.logoImageButton.getLayoutParams().height = 135;
			} else {
				holder.logoImageButton.getLayoutParams().width = computeWidth(this.piconSize, false, this.tabletLayout) + this.iconWidthExtra;
				if (this.listMode == 2 && this.filterText != null)
					holder.logoImageButton.getLayoutParams().height = 60;
			}
			holder.logoImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			// When the row has no service reference, the channel name is used to look one up.
			String serviceId = event.getReference();
			if (serviceId == null)
				serviceId = EpgController.getOrCreateInstance(this.context).findServiceId(event.getName());
			// An empty or unknown reference, or one with no picon, shows the recolored filmstrip
			// at the same width a picon would use.
			if (serviceId == null || serviceId.length() == 0 || !EpgController.getOrCreateInstance(context).hasPicon(serviceId)) {
				// No picon available, show filmstrip instead
				holder.logoImageButton.setImageBitmap(this.filmstripBitmap);
				if (EpgController.getOrCreateInstance(context).isPiconWidthLarge()) {
					holder.logoImageButton.getLayoutParams().width = computeWidth(this.piconSize, true, this.tabletLayout) + this.iconWidthExtra;
					holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				} else {
					holder.logoImageButton.getLayoutParams().width = computeWidth(this.piconSize, false, this.tabletLayout) + this.iconWidthExtra;
					holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				holder.logoImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.logoButton.setVisibility(View.GONE);
				holder.logoImageButton.setVisibility(View.VISIBLE);
				holder.channelLabel.setVisibility(View.GONE);
			} else {
				if (EpgController.getOrCreateInstance(context).isPiconWidthLarge())
					holder.logoImageButton.getLayoutParams().width = computeWidth(this.piconSize, true, this.tabletLayout) + this.iconWidthExtra;
				else
					holder.logoImageButton.getLayoutParams().width = computeWidth(this.piconSize, false, this.tabletLayout) + this.iconWidthExtra;
				holder.logoImageButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				// The picon path uses bindPicon with the stored reference, so the reference from
				// the name lookup above only decides between picon and filmstrip.
				bindPicon(event.getReference(), event.getName(), holder.logoImageButton, holder.logoButton, position, !this.disablePicons,
						event, holder.channelLabel, false, this.showChannelName, this.piconSize, this.tabletLayout);
			}
		}

		// Short and long descriptions are combined by joinAndTruncate with a limit of 200; an
		// empty result shows the no_desc text.
		String description = EpgController.joinAndTruncate(event.shortDesc, event.longDesc, 200);
		if (description.length() == 0)
			description = this.noDescText;
		// Grouped rows keep the count and size text set earlier instead of a description.
		if (event.rank < 2 || !virtualFolder)
			holder.afterLabel.setText(description);

		holder.infoRow.setVisibility(View.VISIBLE);
		applyBackgroundColor(holder.leftLayout);

		// Processing rows take disabled colors, and their time text becomes the wait_movie_move
		// text, replacing the date and size.
		if (isProcessing) {
			holder.titleLabel.setTextColor(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getColorAttr(R.attr.color_text_title_disabled));
			holder.timeLabel.setText(R.string.wait_movie_move);
			holder.afterLabel.setTextColor(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getColorAttr(R.attr.color_text_title_disabled));
		} else {
			holder.titleLabel.setTextColor(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getColorAttr(R.attr.colorTextMain));
			holder.afterLabel.setTextColor(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getColorAttr(R.attr.colorTextDescription));
		}

		// Layouts with a location label show the prefixed location. The search list has none, so
		// its time line becomes, for example, "date / Series / 90 min / 2.0 GB" from the
		// unprefixed location text.
		if (holder.locationLabel != null) {
			String locationText = buildLocationText(context, event.path, true);
			holder.locationLabel.setText(locationText);
		} else if (this.listMode == 2 && this.filterText != null) {
			String timeText = EpgController.getOrCreateInstance(context).formatDate(startDate, true) + " /"
					+ buildLocationText(context, event.path, false) + " / " + sizeText;
			holder.timeLabel.setText(timeText);
		}

		// The listener is attached only when the button ended up visible for this row.
		if (this.showStreamButton && holder.streamButton != null && holder.streamButton.getVisibility() == View.VISIBLE) {
			holder.streamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					controller.savePagePosition();
					// isRestoring is set and the page position saved before the stream starts, so
					// the list can be restored afterwards.
					MainActivity.isRestoring = true;
					selectedEvent = event;
					controller.startStream();
				}
			});
		}
	}

	/**
	 * Clears the folder name before closing the cursor and reloading, so the new query lists all
	 * groups again; the bottom chip shown on entry is closed.
	 */
	public final void closeVirtualFolder() {
		virtualFolderName = null;
		EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask(null, "CLOSE_BOTTOM_CHIP");
		closeCursor();
		reloadVisible(null, null, false);
	}

	@Override public final int getActionMenuId() {
		return R.menu.menu_actionbar_movie;
	}

	@Override public final int getEmptyMessageId() {
		return R.string.no_movies_found;
	}

	@Override public final boolean isSelectionMode() {
		return true;
	}

	/**
	 * With covers on, a page holds 20 rows on tablets and 10 otherwise; without covers the base
	 * size applies.
	 */
	@Override public final int getPageSize() {
		if (this.showCoverList) {
			if (this.tabletLayout)
				return 20;
			return 10;
		}
		return super.getPageSize();
	}

	@Override public final String getEmptyText() {
		return context.getString(R.string.prev_event_movie);
	}

	@Override public final String getHeaderText() {
		return context.getString(R.string.next_event_movie);
	}

	@Override public final void setFilterText(String text) {
		this.filterText = text;
	}

	/**
	 * Writes the shared static sortOrder, so every adapter uses the new order on its next query.
	 */
	@Override public final void onPageChanged(int index) {
		sortOrder = index;
	}

	public final String getLocationFilter() {
		return locationFilter;
	}

	/**
	 * A dual adapter lets the base class close its cursor; the others keep it open.
	 */
	@Override public final boolean keepCursorOpen() {
		return !this.cursorClosable;
	}

	/**
	 * Holds the row views looked up once per inflated layout. findViewById gives null for ids a
	 * layout lacks, so onBindViewHolder checks locationLabel, progressBar, streamButton,
	 * timerButton and placeHolder before use.
	 */
	public static final class MovieViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleLabel;
		public final TextView timeLabel;
		public final TextView locationLabel;
		public final TextView afterLabel;
		public final ImageButton logoImageButton;
		public final Button logoButton;
		public final LinearLayout leftLayout;
		public final ProgressBar progressBar;
		public final TableRow infoRow;
		public final View placeHolder;
		public final TextView channelLabel;
		public final ImageButton timerButton;
		public final ImageButton streamButton;

		public MovieViewHolder(@NonNull View itemView) {
			super(itemView);

			titleLabel = itemView.findViewById(R.id.eventNameLabel);
			timeLabel = itemView.findViewById(R.id.eventTimeLabel);
			locationLabel = itemView.findViewById(R.id.movieLocation);
			afterLabel = itemView.findViewById(R.id.eventAfterlabel);
			logoImageButton = itemView.findViewById(R.id.imageButtonLogo);
			logoButton = itemView.findViewById(R.id.buttonLogo);
			leftLayout = itemView.findViewById(R.id.layoutLeft);
			progressBar = itemView.findViewById(R.id.progressBarMovie);
			infoRow = itemView.findViewById(R.id.tableRowInfoText);
			placeHolder = itemView.findViewById(R.id.placeHolderView);
			channelLabel = itemView.findViewById(R.id.channelName);
			timerButton = itemView.findViewById(R.id.imageButtonTimer);
			streamButton = itemView.findViewById(R.id.imageButtonStream);
		}
	}

	/**
	 * Stores the cursor column positions found once by createColumnIndexes, so createEvent does no
	 * name lookups per row. groupCountIndex is -1 when the query has no groupCount column.
	 */
	public static final class MovieColumnIndexes implements ColumnInfo {
		public int titleIndex;
		public int fileIndex;
		public int sizeIndex;
		public int serviceRefIndex;
		public int serviceRefFileIndex;
		public int lengthIndex;
		public int serviceNameIndex;
		public int descriptionIndex;
		public int descriptionExtIndex;
		public int locationIndex;
		public int tagsIndex;
		public int timeIndex;
		public int coverIndex;
		public int pidIndex;
		public int seenIndex;
		public int groupCountIndex;
	}
}
