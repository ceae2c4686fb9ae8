/*
 * Shows a preview list of EPG events matching a SearchQuery, loading the data off the UI thread.
 * The constructor and reload each start a PreviewLoadTask on the controller's thread pool. Its
 * background step calls getCursorData and reports the row count. Its UI-thread step swaps the
 * cursor in, restores the saved scroll position and switches between the list and the no-data
 * label. Rows are then filled by bindView, which builds an EpgEvent per row through createEvent,
 * using column indexes cached in the holder by createViewHolder.
 */
package app.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.Date;

import app.ContentFragment;
import app.prefs.PreferencesManager;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.decor.BaseEventAdapter;
import app.model2.EpgEvent;
import app.model2.RowHolder;

public final class EventSearchAdapter2 extends BaseEventAdapter {

   /**
    * One load cycle. The cursor queried in doInBackground is kept in a field so that
    * onPostExecute, which runs on the UI thread, can hand it to the adapter; each load creates a
    * new task instance.
    */
   public static final class PreviewLoadTask extends AsyncTask {

      public Cursor cursor;

      public final Context context;

      public final EventSearchAdapter2 owner;

      public PreviewLoadTask(EventSearchAdapter2 owner, Context context) {
         this.context = context;
         this.owner = owner;
      }

      @Override
      public final Object doInBackground(Object[] params) {
         // Runs on the worker thread, so the database query stays off the UI thread. A null cursor
         // skips the count report but is still passed on to changeCursor.
         this.cursor = this.owner.getCursorData();
         if(this.cursor != null) {
            EpgController.getOrCreateInstance(this.context).runTask(this.cursor.getCount(), "SEARCHREQUEST_PREVIEW_COUNT");
         }

         return null;
      }

      @Override
      public final void onPostExecute(Object result) {
         EventSearchAdapter2 adapter = this.owner;
         Cursor loaded = this.cursor;
         // The cursor is swapped in before the position is restored, so the selection refers to
         // rows of the new data.
         adapter.changeCursor(loaded);
         ContentFragment fragment = adapter.actionListener;
         int listId = ((ListView)adapter.listView).getId();
         // Restore the saved scroll position of the list
         int position = fragment.getPosition(listId, adapter.currentFilter);
         if (position >= 0) {
            ((ListView) adapter.listView).setSelectionFromTop(position, 0);
            fragment.updateRefreshForView((ListView) adapter.listView);
         }
         // A null cursor and zero rows are treated alike: the list is hidden and the label shows
         // the search-specific empty text. With no label supplied, visibility is left untouched in
         // both cases.
         if(adapter.noDataLabel != null && (loaded == null || loaded.getCount() == 0)) {
            adapter.noDataLabel.setText(adapter.activity.getString(R.string.no_search_data_found_searchrequest));
            ((ListView)adapter.listView).setVisibility(View.GONE);
            adapter.noDataLabel.setVisibility(View.VISIBLE);
            adapter.noDataLabel.bringToFront();
         } else if(adapter.noDataLabel != null) {
            ((ListView)adapter.listView).setVisibility(View.VISIBLE);
            adapter.noDataLabel.setVisibility(View.GONE);
         }

      }

      @Override
      public final void onPreExecute() {}
   }

   public final SearchQuery filter;
   public final TextView noDataLabel;
   public final boolean showChannelName;
   public final boolean showChannelNumber;

   public EventSearchAdapter2(Activity activity, String[] from, int[] to, Activity hostActivity, ContentFragment bouquetProvider, ListView listView, SearchQuery filter, TextView noDataLabel) {
      super(activity, R.layout.listitem_event_search, from, to, hostActivity, bouquetProvider, listView, null, 0);
      // Set before the first task starts, since onPostExecute uses it as the scroll-position key.
      this.currentFilter = "SearchRequestPreview";
      this.filter = filter;
      this.noDataLabel = noDataLabel;
      // Both display flags are read once here, so a preference change only affects a newly built
      // adapter.
      this.showChannelName = PreferencesManager.init(activity).getBoolean2("show_channel_name", false);
      this.showChannelNumber = PreferencesManager.init(activity).getBoolean2("show_channel_number", false);
      // The first load starts from the constructor, so the list stays empty until onPostExecute
      // runs.
      PreviewLoadTask task = new PreviewLoadTask(this, this.context);
      task.executeOnExecutor(EpgController.getOrCreateInstance(this.context).getThreadPool(), new Void[0]);
   }

   @Override
   public final boolean isMultiSelectMode() {
      return false;
   }

   @Override
   public final boolean toggleSelection(View view, EpgEvent event) {
      return false;
   }

   @Override
   public final void bindView(View view, Context context, Cursor cursor) {
      super.bindView(view, context, cursor);
      // The holder is cast to EventSearchViewHolder, and its column indexes come from
      // createViewHolder.
      EventSearchViewHolder holder = (EventSearchViewHolder)this.getViewHolder(cursor, view);
      EpgEvent event = this.createEvent(cursor, holder);
      this.updateSelectionBackground(view, event);
      holder.titleView.setText(cursor.getString(holder.titleIndex));

      Date start;
      try {
         // Start and end share one try block. If either fails to parse, the whole label falls back
         // to the unknown string instead of showing a half-built range. On success it reads: date,
         // start time, " - ", end time, then the localized o'clock word.
         start = this.parseStartTime(cursor.getString(holder.startIndex));
         TextView timeView = holder.timeView;
         StringBuilder text = new StringBuilder();
         EpgController controller = EpgController.getOrCreateInstance(context);
         text.append(controller.formatDate(start, false));
         text.append(" ");
         text.append(EpgDatabaseHelper.getTimeFormat().format(start));
         text.append(" - ");
         text.append(EpgDatabaseHelper.getTimeFormat().format(this.parseStartTime(cursor.getString(holder.endIndex))));
         text.append(" ");
         text.append(context.getString(R.string.oclock));
         timeView.setText(text.toString());
      } catch (ParseException e) {
         holder.timeView.setText(R.string.unknown);
      }

      String serviceRef = cursor.getString(holder.serviceRefIndex);
      String serviceName = cursor.getString(holder.serviceNameIndex);
      ImageButton logoImage = holder.logoImage;
      Button logoButton = holder.logoButton;
      int position = cursor.getPosition();
      this.bindEventViewsSimple(serviceRef, serviceName, logoImage, logoButton, position, false, holder.channelNameView, this.showChannelNumber, this.showChannelName, -1, this.atLeastAndroidN);
      // The placeholder takes the timer button's place: with no timer button shown it gets 0
      // (View.VISIBLE), otherwise 8 (View.GONE).
      boolean timerShown = this.setupTimerButton(holder.timerButton, event, cursor.getInt(holder.timerIndex), false);
      View placeholder = holder.placeholderView;
      byte visibility;
      if(!timerShown) {
         visibility = 0;
      } else {
         visibility = 8;
      }

      placeholder.setVisibility(visibility);
      // The short and extended descriptions are combined through joinAndTruncate with a limit of
      // 200.
      holder.afterView.setText(EpgController.joinAndTruncate(cursor.getString(holder.descriptionIndex), cursor.getString(holder.extendedIndex), 200));
   }

   @Override
   public final EpgEvent createEvent(Cursor cursor, RowHolder rowHolder) {
      EpgEvent event = new EpgEvent();
      EventSearchViewHolder holder = (EventSearchViewHolder)rowHolder;
      event.sourceId = cursor.getString(holder.currentTimeIndex);
      event.setTitle(cursor.getString(holder.titleIndex));
      event.setShortDescription(cursor.getString(holder.descriptionIndex));
      event.setLongDescription(cursor.getString(holder.extendedIndex));
      event.id = cursor.getString(holder.eventIdIndex);
      event.parent = null;
      event.setName(cursor.getString(holder.serviceNameIndex));
      event.setReference(cursor.getString(holder.serviceRefIndex));

      // A start or end that fails to parse is skipped and stays at EpgEvent's default, so callers
      // must not assume both times are set.
      try {
         event.setStart(this.parseStartTime(cursor.getString(holder.startIndex)));
      } catch (ParseException e) {
         ;
      }

      // Duration is passed as the raw column string.
      event.setDurationMinutes(cursor.getString(holder.durationIndex));

      try {
         event.setEnd(this.parseStartTime(cursor.getString(holder.endIndex)));
      } catch (ParseException e) {
         ;
      }

      return event;
   }

   @Override
   public final RowHolder createViewHolder(Cursor cursor, View view) {
      EventSearchViewHolder holder = new EventSearchViewHolder();
      if(view != null) {
         holder.titleView = (TextView)view.findViewById(R.id.eventNameLabel);
         holder.timeView = (TextView)view.findViewById(R.id.eventTimeLabel);
         holder.afterView = (TextView)view.findViewById(R.id.eventAfterlabel);
         TextView dateView = (TextView)view.findViewById(R.id.eventDateLabel);
         holder.logoImage = (ImageButton)view.findViewById(R.id.imageButtonLogo);
         holder.logoButton = (Button)view.findViewById(R.id.buttonLogo);
         holder.timerButton = (ImageButton)view.findViewById(R.id.imageButtonTimer);
         holder.movieButton = (ImageButton)view.findViewById(R.id.imageButtonMovieMini);
         holder.placeholderView = view.findViewById(R.id.placeHolderView);
      }

      holder.titleIndex = cursor.getColumnIndexOrThrow("title");
      holder.startIndex = cursor.getColumnIndexOrThrow("start");
      holder.endIndex = cursor.getColumnIndexOrThrow("end");
      holder.durationIndex = cursor.getColumnIndexOrThrow("duration");
      holder.serviceRefIndex = cursor.getColumnIndexOrThrow("serviceref");
      holder.serviceNameIndex = cursor.getColumnIndexOrThrow("servicename");
      holder.descriptionIndex = cursor.getColumnIndexOrThrow("description");
      holder.extendedIndex = cursor.getColumnIndexOrThrow("description_extended");
      holder.currentTimeIndex = cursor.getColumnIndexOrThrow("currenttime");
      holder.eventIdIndex = cursor.getColumnIndexOrThrow("eventid");
      holder.movieIndex = cursor.getColumnIndexOrThrow("movie");
      holder.timerIndex = cursor.getColumnIndexOrThrow("timer");
      return holder;
   }

   @Override
   public final Cursor getCursorData() {
      // Uses the adapter's filter and the static sort order held by SearchRequestDetailFragment,
      // so a sort change applies on the next load.
      return EpgController.getOrCreateInstance(this.context).database.queryEventsSorted(this.filter, SearchRequestDetailFragment.sortOrder, false);
   }

   @Override
   public final void reload(int page) {
      ContentFragment fragment = this.actionListener;
      ListView list = (ListView)this.listView;
      String filterKey = this.currentFilter;
      fragment.savePosition(list, filterKey);
      PreviewLoadTask task = new PreviewLoadTask(this, this.context);
      task.executeOnExecutor(EpgController.getOrCreateInstance(this.context).getThreadPool(), new Void[0]);
   }
}
