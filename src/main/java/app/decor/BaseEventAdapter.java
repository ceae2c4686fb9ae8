/*
 * Base cursor adapter for EPG event lists. It binds the service picon or name, the timer button
 * and the movie button of each row, and it runs a contextual action bar for selecting events. A
 * tap reaches toggleSelection, which records the event in selectedEvent, or in selectedEvents in
 * multi-select mode. It then highlights the row, starts the action mode with actionModeCallback
 * and lets updateMenuVisibility show or hide every menu entry for that selection. Ending the
 * action mode, through the callback's destroy step or through clearSelection, resets the selection
 * and returns the refresh state to the owning ContentFragment. Subclasses supply column access
 * through createViewHolder and createEvent, and they supply through getCursorData a cursor that
 * the lookup methods walk and then close.
 */
package app.decor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import app.ContentFragment;
import app.autotimer.SearchCriteria;
import app.channels.ChannelListAdapter;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.detail.EventDetailFragment;
import app.epg.list.EpgSingleAdapter2;
import app.alvitra.AlviTraAdapter;
import com.bumptech.glide.request.RequestOptions;
import app.list.BouquetDetailAdapter;
import app.model2.EpgEvent;
import app.model2.RowHolder;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.ServiceItem;
import app.prefs.PreferencesManager;
import app.search.EventSearchAdapter;
import app.search.SearchRequestDetailFragment;
import app.search.SearchRequestListAdapter;
import app.search.EventSearchListAdapter;
import app.tasks.TaskManager;
import app.tasks.ZapTask;
import app.timer.AutoTimer;
import org.apache.commons.lang3.time.DateUtils;
import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds on SimpleCursorAdapter with no initial cursor (null is passed up), so a cursor has to
 * arrive through changeCursor before any row can bind.
 */
public abstract class BaseEventAdapter extends SimpleCursorAdapter implements EventAdapterBase
{
    /**
     * Static, so every adapter instance shares it: it holds the row highlighted last by any
     * adapter, and that row is un-activated when an action mode ends.
     */
    public static View selectedView;
    /**
     * Static flag shared by all instances. selectAll sets it, and both the destroy callback and
     * clearSelection reset it.
     */
    public static boolean actionModeActive;
    /**
     * Background load owned by a subclass; cancelLoading cancels it with interruption.
     */
    public AsyncTask<?, ?, ?> loadTask;
    /**
     * Non-null only while a contextual action bar is shown, because onDestroyActionMode sets it
     * back to null.
     */
    public ActionMode actionMode;
    public EpgEvent selectedEvent = null;
    /**
     * Raw list of selected events, cast to EpgEvent wherever it is read. In single mode
     * getSelectedEvents puts selectedEvent into it on demand.
     */
    public final ArrayList selectedEvents = new ArrayList<>();
    /**
     * Row views highlighted for the selection, kept so that their backgrounds can be reset when
     * the selection ends.
     */
    public final ArrayList selectedViews = new ArrayList<>();
    /**
     * Quick-search text. It is returned as the cache key and handed on when a picon opens the
     * single-EPG view.
     */
    public String currentFilter = "";

    /**
     * Callback for the action bar that toggleSelection and selectAll start. Its destroy step
     * resets the selection fields, the highlighted views and the refresh state.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            try
            {
                // Menu clicks go to the activity's options handler, so the same item ids are
                // handled there. A missing activity or any exception gives false, which reports
                // the click as unhandled.
                Activity owner = activity;

                if (owner != null)
                {
                    return owner.onOptionsItemSelected(item);
                }
            }
            catch (Exception e)
            {
            }

            return false;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // The menu resource comes from getContextMenuResId, so a subclass can inflate its own
            // action bar menu.
            mode.getMenuInflater().inflate(getContextMenuResId(), menu);
            return true;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode)
        {
            // Cleared first so that later code sees that no action mode is running.
            actionMode = null;

            View view = selectedView;

            if (view != null)
            {
                view.setActivated(false);
            }

            // Only multi-select mode tracks several highlighted views; each one gets the
            // background that getItemBackground returns.
            if (isMultiSelectMode())
            {
                for (View selected : (ArrayList<View>) selectedViews)
                {
                    selected.setActivated(false);
                    selected.setBackgroundDrawable(getItemBackground(selectedEvent));
                }

                selectedViews.clear();
            }

            selectedEvents.clear();
            selectedEvent = null;

            // Refresh is switched on, then updateRefreshForView decides its final state for the
            // list; without a list view, refresh ends up disabled.
            if (actionListener != null)
            {
                actionListener.setRefreshEnabled(true);

                ListView list = (ListView) listView;

                if (list != null)
                {
                    actionListener.updateRefreshForView(list);
                }
                else
                {
                    actionListener.setRefreshEnabled(false);
                }
            }

            if (actionModeActive)
            {
                actionModeActive = false;
            }
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The title counts the selection; for example, three selected events give "3 "
            // followed by the localized selected word. Returning false tells the action mode that
            // the menu itself was not changed.
            if ((activity != null) && (isMultiSelectMode()))
            {
                String str = activity.getResources().getString(R.string.selected);
                mode.setTitle(selectedEvents.size() + " " + str);
            }

            return false;
        }
    };

    /**
     * Host activity. It supplies resources and preferences, starts action modes and receives
     * forwarded menu clicks.
     */
    public final Activity activity;
    public final Context context;
    public final ContentFragment actionListener;
    public final View listView;
    /**
     * Index passed to the text provider when the title TextView is requested.
     */
    public final int position;
    /**
     * getTextView casts this to BaseAdapterCallback, so any provider passed in has to implement
     * that interface.
     */
    public final Listener textProvider;
    public final boolean usePicons;
    public final boolean showMovies;
    public final int piconBackground;
    public final int piconBackgroundLight;
    public final int piconBackgroundDark;
    public final boolean largeIcons;
    public final int piconTextColorDark;
    public final int iconPadding;
    public final boolean isTablet;
    public final int paddingPx;

    /**
     * Reads the picon, movie and theme settings once, so a later change to them takes effect only
     * in a newly built adapter. context feeds SimpleCursorAdapter and the preferences, while
     * activity feeds the theme and controller lookups.
     */
    public BaseEventAdapter(Activity context, int layout, String[] from, int[] to, Activity activity, ContentFragment actionListener, View listView, Listener textProvider, int position)
    {
        super(context, layout, null, from, to, 0);

        this.activity = activity;
        this.context = context;
        this.actionListener = actionListener;
        this.listView = listView;
        this.position = position;
        this.textProvider = textProvider;

        usePicons = PreferencesManager.getInstance().getBoolean2("check_usepicons", true);

        showMovies = PreferencesManager.init(context).getBoolean2("check_show_movie", true);

        // Defaults to 0. The value 2 switches the service number and the name button to the dark
        // picon text colour when rows bind.
        piconBackground = PreferencesManager.init(context).getInteger(0, "picon_background");
        piconBackgroundLight = EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorPiconBackgroundLight);
        piconBackgroundDark = EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorPiconBackgroundDark);

        largeIcons = EpgController.getOrCreateInstance(activity).isPiconWidthLarge();

        EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.colorActionbarText);

        piconTextColorDark = EpgController.getOrCreateInstance(activity).getThemeColor(R.attr.color_picon_text_dark);
        // Extra width added to every computed picon width: 20dp converted to pixels.
        iconPadding = EpgController.dpToPx(20);

        EpgController.getInstance();

        // Screens measuring 7 inches or more count as tablets.
        isTablet = EpgController.getScreenSizeInch(activity) >= 7.0;
        paddingPx = EpgController.dpToPx(10);
    }

    /**
     * Shows or hides each entry of an action bar or options menu for one event and the current
     * selection. adapter is only tested with instanceof, which is why fragments can be passed as
     * well. events holds the whole selection, and more than one entry counts as a multi-selection,
     * which hides the single-event entries. An entry that is absent from the menu is skipped by
     * its null check.
     */
    public static void updateMenuVisibility(Object adapter, EpgEvent event, Menu menu, Context context, ArrayList events)
    {
        boolean multiple;

        if (events != null && events.size() > 1)
        {
            multiple = true;
        }
        else
        {
            multiple = false;
        }

        // anyTimer: at least one selected event has a timer; allTimers: every selected event has one
        boolean anyTimer = false;
        boolean allTimers = true;

        // With a single selection the loop is skipped, so allTimers stays true and anyTimer stays
        // false, and the timer conditions below then depend only on the given event.
        if (multiple)
        {
            for (EpgEvent selected : (ArrayList<EpgEvent>) events)
            {
                if (EpgController.getOrCreateInstance(context).findTimer(selected) == null)
                {
                    allTimers = false;
                    continue;
                }

                anyTimer = true;
            }
        }

        // Without a menu or an event nothing is decided. selectAll on an empty cursor arrives here
        // with a null event.
        if (menu == null || event == null)
            return;

        boolean serviceOnly = event.serviceOnly;

        MenuItem zapItem = menu.findItem(R.id.menu_zap);
        MenuItem streamItem = menu.findItem(R.id.menu_stream);
        MenuItem moviePlayItem = menu.findItem(R.id.menu_movie_play);
        MenuItem movieStreamItem = menu.findItem(R.id.menu_movie_stream);
        MenuItem movieDeleteItem = menu.findItem(R.id.menu_movie_delete);
        MenuItem movieDownloadItem = menu.findItem(R.id.menu_movie_download);
        MenuItem recordItem = menu.findItem(R.id.menu_record);
        MenuItem timerDeleteItem = menu.findItem(R.id.menu_timer_delete);
        MenuItem timerEnableItem = menu.findItem(R.id.menu_timer_enable);
        MenuItem timerDisableItem = menu.findItem(R.id.menu_timer_disable);
        MenuItem listItem = menu.findItem(R.id.menu_list);
        MenuItem detailsItem = menu.findItem(R.id.menu_details);
        MenuItem timerEditItem = menu.findItem(R.id.menu_timer_edit);
        MenuItem movieMoveItem = menu.findItem(R.id.menu_movie_move);
        MenuItem movieCopyItem = menu.findItem(R.id.menu_movie_copy);
        MenuItem movieTrashItem = menu.findItem(R.id.menu_movie_trash);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        MenuItem imdbItem = menu.findItem(R.id.menu_imdb);
        MenuItem trailerItem = menu.findItem(R.id.menu_trailer);
        MenuItem calendarItem = menu.findItem(R.id.menu_calendar);
        MenuItem searchEventItem = menu.findItem(R.id.menu_searchevent);
        MenuItem movieMateItem = menu.findItem(R.id.menu_moviemate);
        MenuItem seriesMateItem = menu.findItem(R.id.menu_seriesmate);
        MenuItem updateDataItem = menu.findItem(R.id.menu_updatedata);
        MenuItem buyItem = menu.findItem(R.id.menu_buy);
        MenuItem newAutotimerItem = menu.findItem(R.id.menu_new_autotimer);
        MenuItem newSearchRequestItem = menu.findItem(R.id.menu_new_searchrequest);
        MenuItem movieRenameItem = menu.findItem(R.id.menu_movie_rename);
        MenuItem movieTagsItem = menu.findItem(R.id.menu_movie_tags);
        MenuItem movieTagsMultiItem = menu.findItem(R.id.menu_movie_tags_multi);
        MenuItem settingsItem = menu.findItem(R.id.options_settings);
        MenuItem aboutItem = menu.findItem(R.id.menu_about);
        MenuItem sortSearchRequestItem = menu.findItem(R.id.menu_sort_sr);
        MenuItem bouquetRenameItem = menu.findItem(R.id.menu_bouquet_rename);
        MenuItem searchWebItem = menu.findItem(R.id.menu_searchweb);
        MenuItem autotimerEditItem = menu.findItem(R.id.menu_autotimer_edit);
        MenuItem autotimerDisableItem = menu.findItem(R.id.menu_autotimer_disable);
        MenuItem autotimerEnableItem = menu.findItem(R.id.menu_autotimer_enable);
        MenuItem autotimerDeleteItem = menu.findItem(R.id.menu_autotimer_delete);
        MenuItem searchRequestEditItem = menu.findItem(R.id.menu_searchrequest_edit);
        menu.findItem(R.id.menu_searchrequest_delete);
        MenuItem androidTvItem = menu.findItem(R.id.menu_stream_androidtv);
        MenuItem zapServiceItem = menu.findItem(R.id.menu_zap_svc);
        MenuItem streamServiceItem = menu.findItem(R.id.menu_stream_svc);
        MenuItem listServiceItem = menu.findItem(R.id.menu_list_svc);

        // When profileFlag is set, most movie, timer, zap and streaming entries below are hidden.
        boolean isFreeProfile = PreferencesManager.init(context).profileFlag;
        boolean isStreamingDisabled = PreferencesManager.init(context).getBoolean2("streaming_disabled", false);

        if (listItem != null)
        {
            listItem.setVisible((adapter instanceof AlviTraAdapter) && (!multiple));
        }

        // Decided from the event's own state. The timer block further down sets the disable entry
        // again in both of its branches, so only the enable entry keeps the value chosen here.
        if ((timerDisableItem != null) && (timerEnableItem != null))
        {
            if (event.hasEnded())
            {
                timerDisableItem.setVisible(false);
                timerEnableItem.setVisible(false);
            }
            else if (event.isEnabled())
            {
                timerDisableItem.setVisible(false);
                timerEnableItem.setVisible(!isFreeProfile);
            }
            else
            {
                timerDisableItem.setVisible(!isFreeProfile);
                timerEnableItem.setVisible(false);
            }
        }

        if (movieMateItem != null)
        {
            movieMateItem.setVisible(!multiple && !serviceOnly);
        }

        if (seriesMateItem != null)
        {
            seriesMateItem.setVisible(!multiple && !serviceOnly);
        }

        // Zapping to the service is offered only for a single selection and only when isZapOrExtra
        // reports false.
        if (zapServiceItem != null)
        {
            boolean visible;
            if (!multiple)
            {
                EpgController.getOrCreateInstance(context);
                visible = !EpgController.isZapOrExtra();
            }
            else
            {
                visible = false;
            }
            zapServiceItem.setVisible(visible);
        }

        if (streamServiceItem != null)
        {
            streamServiceItem.setVisible(!isStreamingDisabled && !isFreeProfile && !multiple);
        }

        if (listServiceItem != null)
        {
            listServiceItem.setVisible(!multiple);
        }

        if (searchWebItem != null)
        {
            searchWebItem.setVisible(!multiple && !serviceOnly);
        }

        if (bouquetRenameItem != null)
        {
            bouquetRenameItem.setVisible(!multiple);
        }

        if (moviePlayItem != null)
        {
            moviePlayItem.setVisible(!isFreeProfile && !multiple);
        }

        if (movieRenameItem != null)
        {
            movieRenameItem.setVisible(!isFreeProfile && !multiple);
        }

        if (movieTagsItem != null)
        {
            movieTagsItem.setVisible(!isFreeProfile && !multiple);
        }

        if (movieTagsMultiItem != null)
        {
            movieTagsMultiItem.setVisible(!isFreeProfile && multiple);
        }

        if (movieDownloadItem != null)
        {
            movieDownloadItem.setVisible(!isFreeProfile && !multiple);
        }

        if (movieStreamItem != null)
        {
            movieStreamItem.setVisible(!isFreeProfile && !isStreamingDisabled && !multiple);
        }

        if (movieDeleteItem != null)
        {
            movieDeleteItem.setVisible(!isFreeProfile);
        }

        if (settingsItem != null)
        {
            settingsItem.setVisible(!multiple);
        }

        if (sortSearchRequestItem != null)
        {
            // Visible only when the caller passes a SearchRequestDetailFragment as adapter.
            sortSearchRequestItem.setVisible(adapter instanceof SearchRequestDetailFragment);
        }

        if (aboutItem != null)
        {
            aboutItem.setVisible(!multiple);
        }

        if (autotimerEditItem != null)
        {
            autotimerEditItem.setVisible(!multiple && !serviceOnly);
        }

        if (autotimerEnableItem != null)
            autotimerEnableItem.setVisible(false);

        if (autotimerDisableItem != null)
            autotimerDisableItem.setVisible(false);

        // Delete is offered only for a SearchCriteria whose name is non-null and non-empty; any
        // other event hides it.
        if (autotimerDeleteItem != null)
        {
            String criteriaName;
            boolean visible;
            if ((event instanceof SearchCriteria) && ((criteriaName = ((SearchCriteria) event).name) != null) && (criteriaName.length() > 0))
            {
                visible = true;
            }
            else
            {
                visible = false;
            }
            autotimerDeleteItem.setVisible(visible);
        }

        // From here on, the choice depends on whether the controller holds a timer for this event.
        if (EpgController.getOrCreateInstance(context).findTimer(event) != null)
        {
            if (timerDeleteItem != null)
            {
                AutoTimer timer = EpgController.getOrCreateInstance(context).findTimer(event);

                // For an unset timer the free-profile limit is skipped. Delete still needs an
                // event that has not ended and, in a multi-selection, a timer on every selected
                // event.
                if ((timer != null) && (timer.isUnset()))
                {
                    timerDeleteItem.setVisible(!event.hasEnded() && allTimers);
                }
                else
                {
                    timerDeleteItem.setVisible(!isFreeProfile && !event.hasEnded() && allTimers);
                }
            }

            if (timerEditItem != null)
            {
                timerEditItem.setVisible(!isFreeProfile && !event.hasEnded() && !multiple && !serviceOnly);
            }

            if (timerDisableItem != null)
            {
                timerDisableItem.setVisible(!isFreeProfile && !event.hasEnded() && allTimers);
            }

            if (recordItem != null)
                recordItem.setVisible(false);
        }
        else
        {
            // No timer was found: delete follows the event's enabled flag, while edit and disable
            // are hidden.
            if (timerDeleteItem != null)
            {
                if (event.isEnabled())
                    timerDeleteItem.setVisible(true);
                else
                    timerDeleteItem.setVisible(false);
            }

            if (timerDisableItem != null)
                timerDisableItem.setVisible(false);

            if (timerEditItem != null)
                timerEditItem.setVisible(false);

            // Record needs an event that is not enabled, has not ended by server time and is not
            // service-only. A multi-selection qualifies only in the listed adapter types and only
            // if no selected event has a timer. For example, three untimed events in an
            // EpgSingleAdapter2 show it, but one timed event among them hides it.
            if (recordItem != null)
            {
                Date endTime = event.end;
                boolean ended = endTime != null && endTime.before(EpgController.getServerDate());
                recordItem.setVisible(!event.isEnabled() && !ended && !serviceOnly && (!multiple
                        || adapter instanceof EventSearchAdapter && !anyTimer
                        || adapter instanceof SearchRequestListAdapter && !anyTimer
                        || adapter instanceof EventSearchListAdapter && !anyTimer
                        || adapter instanceof EpgSingleAdapter2 && !anyTimer
                        || adapter instanceof AlviTraAdapter && !anyTimer));
            }
        }

        if (newAutotimerItem != null)
        {
            newAutotimerItem.setVisible(!multiple && !isFreeProfile && !serviceOnly && PreferencesManager.getInstance().getBoolean2("check_autotimer", true));
        }

        if (newSearchRequestItem != null)
        {
            newSearchRequestItem.setVisible(!multiple && !serviceOnly);
        }

        if (shareItem != null)
        {
            shareItem.setVisible(!multiple && !serviceOnly);
        }

        if (imdbItem != null)
        {
            imdbItem.setVisible(!multiple && !serviceOnly);
        }

        if (trailerItem != null)
        {
            trailerItem.setVisible(!multiple && !serviceOnly);
        }

        if (calendarItem != null)
        {
            calendarItem.setVisible(!multiple && !serviceOnly);
        }

        if (searchEventItem != null)
        {
            searchEventItem.setVisible(!multiple && !serviceOnly);
        }

        if (detailsItem != null)
        {
            detailsItem.setVisible(!multiple && !(adapter instanceof EventDetailFragment) && !serviceOnly);
        }

        if (searchRequestEditItem != null)
        {
            searchRequestEditItem.setVisible(!multiple);
        }

        // Zap and stream are decided together, and only when the menu contains both.
        if ((zapItem != null) && (streamItem != null))
        {
            Date now = EpgController.getServerDate();
            Date start = event.start;

            // Zapping and streaming only make sense for running events or plain services
            if (((start != null && event.end != null && now.after(start) && now.before(event.end)) || serviceOnly)
                    && !EpgController.getOrCreateInstance(context).isStreamingDisabled())
            {
                EpgController.getOrCreateInstance(context);

                // If isZapOrExtra is true, both are hidden. Otherwise zap needs a full profile and
                // a single selection, and stream also needs streaming_disabled to be false. For
                // example, a running event selected alone under a full profile shows both.
                if (!EpgController.isZapOrExtra())
                {
                    zapItem.setVisible(!isFreeProfile && !multiple);
                    streamItem.setVisible(!isStreamingDisabled && !isFreeProfile && !multiple);
                }
                else
                {
                    zapItem.setVisible(false);
                    streamItem.setVisible(false);
                }
            }
            else
            {
                zapItem.setVisible(false);
                streamItem.setVisible(false);
            }
        }

        // Moving, copying and trashing recordings each need ftp_disabled to be false and a full
        // profile.
        boolean ftpDisabled = PreferencesManager.init(context).getBoolean2("ftp_disabled", false);

        if (movieMoveItem != null)
        {
            movieMoveItem.setVisible(!ftpDisabled && !isFreeProfile);
        }

        if (movieCopyItem != null)
        {
            movieCopyItem.setVisible(!ftpDisabled && !isFreeProfile);
        }

        if (movieTrashItem != null)
        {
            movieTrashItem.setVisible(!ftpDisabled && !isFreeProfile);
        }

        if (updateDataItem != null)
        {
            updateDataItem.setVisible(!isFreeProfile);
        }

        // Buy appears only when the controller reports the free version.
        if (buyItem != null)
        {
            if (EpgController.getOrCreateInstance(context).isFreeVersion())
                buyItem.setVisible(true);
            else
                buyItem.setVisible(false);
        }

        if (androidTvItem != null)
        {
            // With a free profile or a multi-selection the generic entry is hidden, then ids 4000,
            // 4001 and onward are hidden until the first id the menu lacks. That return ends the
            // whole method, and this is its last block.
            if (isFreeProfile || multiple)
            {
                androidTvItem.setVisible(false);

                // Hide the per-device entries added for earlier selections
                int deviceIndex = 0;
                while (true)
                {
                    int itemId = deviceIndex + 4000;
                    if (menu.findItem(itemId) == null)
                    {
                        return;
                    }
                    menu.findItem(itemId).setVisible(false);
                    deviceIndex++;
                }
            }

            // Device names are kept as one string split at semicolons; for example,
            // "Living;Kitchen" yields two names.
            String[] tvList = PreferencesManager.getInstance().getString2("DEVICES_INSTALLED_NAMES", "").split(";");

            // If no non-blank name is stored, the single generic entry stays visible. Otherwise it
            // is hidden and one entry per device is added instead.
            if (!(tvList != null && tvList.length != 0 && (tvList.length != 1 || tvList[0].trim().length() != 0)))
            {
                androidTvItem.setVisible(true);
            }
            else
            {
                androidTvItem.setVisible(false);

                // Each device gets id 4000 plus its index, the same range hidden above, so the
                // second device gets 4001. Its title is the stream_to_android text with "Android
                // TV" replaced by the device name.
                for (int b = 0; b < tvList.length; b++)
                {
                    menu.add(0, b + 4000, 0, context.getString(R.string.stream_to_android).replace("Android TV", tvList[b]))
                            .setShowAsAction(0);
                }
            }
        }
    }

    /**
     * Asks the text provider for the title view at this adapter's position; without a provider the
     * result is null.
     */
    public final TextView getTextView()
    {
        Listener provider = textProvider;

        if (provider != null)
        {
            return ((BaseAdapterCallback) provider).getTitleTextView(position);
        }

        return null;
    }

    /**
     * Builds the RowHolder once per row view and keeps it in the view's tag, so a recycled view
     * reuses its holder. A tag holding any other object would fail the cast.
     */
    public final RowHolder getViewHolder(Cursor cursor, View view)
    {
        RowHolder holder;

        if (view.getTag() == null)
        {
            holder = createViewHolder(cursor, view);
            view.setTag(holder);
        }
        else
        {
            holder = (RowHolder) view.getTag();
        }

        return holder;
    }

    /**
     * Runs the action set for a picon: picon_short_click for a tap (default "1") or
     * picon_long_click for a long press (default "2"). "1" opens the single-EPG view, "2" queues a
     * zap and "3" starts a stream. Any other value, or a service that cannot be found, does
     * nothing.
     */
    public final void onPiconClick(String serviceRef, boolean longClick)
    {
        String action;

        if (longClick)
        {
            action = PreferencesManager.init(activity).getString2("picon_long_click", "2");
        }
        else
        {
            action = PreferencesManager.init(activity).getString2("picon_short_click", "1");
        }

        ServiceBouquet bouquet = null;

        if ("1".equals(action))
        {
            ServiceEntry service = EpgController.getOrCreateInstance(context).findServiceByName(null, serviceRef);

            if (service != null)
            {
                if (actionListener != null)
                {
                    bouquet = actionListener.getBouquet();
                }

                // Uses the fragment's current bouquet if it contains the service; otherwise the
                // controller looks up a bouquet that holds the service.
                ServiceBouquet target = bouquet != null && bouquet.containsService(service) ? bouquet : EpgController.getOrCreateInstance(context).findBouquetOfService(service);

                if (actionListener != null)
                {
                    actionListener.showSingleEpgView(activity, target, service, (ListView) listView, currentFilter);
                }
            }
        }
        else if ("2".equals(action))
        {
            ServiceEntry service = EpgController.getOrCreateInstance(context).findServiceByName(null, serviceRef);

            if (service != null)
            {
                // Queued on the task manager instead of run here, with the title "Zap to " plus
                // the service name.
                TaskManager.getInstance(activity).addTask(new ZapTask(new StringBuilder("Zap to ").append(service.name).toString(), 2, service, true));
            }
        }
        else if ("3".equals(action))
        {
            ServiceEntry service = EpgController.getOrCreateInstance(context).findServiceByName(null, serviceRef);

            if (service != null)
            {
                EpgController.getOrCreateInstance(activity).startStream(service, activity);
            }
        }
    }

    /**
     * Handles a tap that selects or deselects a row and always returns true. In multi-select mode
     * it toggles the event in selectedEvents and keeps one action mode open across taps. Otherwise
     * it replaces any earlier selection with this event and starts a new action mode.
     */
    public boolean toggleSelection(View view, EpgEvent event)
    {
        if (actionListener != null)
        {
            // Refresh stays off while a selection exists; the destroy callback and clearSelection
            // switch it back.
            actionListener.setRefreshEnabled(false);
        }

        Menu menu = null;

        if (isMultiSelectMode())
        {
            EpgController.getOrCreateInstance(activity).runTask(event, "EVENT_SELECTED");

            // Searches the selection for an event that matches this one. getSelectedEvents may
            // first add selectedEvent to an empty list, and found ends as null when nothing
            // matches.
            Iterator iterator = getSelectedEvents().iterator();
            EpgEvent found;

            do
            {
                if (!iterator.hasNext())
                {
                    found = null;
                    break;
                }
                found = (EpgEvent) iterator.next();
            }
            while (!found.matches(event));

            // The event was already selected: its entry is removed and the row gets its normal
            // background back.
            if (found != null)
            {
                int index = selectedEvents.indexOf(found);

                if (index >= 0)
                {
                    selectedEvents.remove(index);
                }

                view.setBackgroundDrawable(getItemBackground(event));

                // The last entry was removed. Finishing the action mode calls the callback's
                // destroy step, which resets the remaining state, and the method returns before
                // any title is set.
                if (selectedEvents.size() == 0)
                {
                    actionMode.finish();
                    actionMode = null;
                    return true;
                }

                // The first remaining entry becomes the event used by the single-event code paths.
                selectedEvent = (EpgEvent) selectedEvents.get(0);
            }
            else
            {
                selectedEvent = event;
                selectedEvents.add(event);
                EpgController.log("Showing contextual actionbar for event: " + event.getTitle() + " and view " + view.getId() + " and list " + toString(), false, false, false);
                view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
                selectedView = view;
                selectedViews.add(view);

                // An action mode starts only for the first selected event and only when the host
                // is a MainActivity.
                if ((actionMode == null) && (activity instanceof MainActivity))
                {
                    actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
                }
            }

            // The title counts the selection; for example, adding a second event gives "2 "
            // followed by the selected word.
            String str = activity.getResources().getString(R.string.selected);
            actionMode.setTitle(selectedEvents.size() + " " + str);

            // The menu entries are recomputed every time the selection changes.
            updateMenuVisibility(this, event, actionMode != null ? actionMode.getMenu() : menu, context, selectedEvents);
            return true;
        }

        // Finishing calls the callback's onDestroyActionMode, which clears selectedEvent and
        // selectedEvents. The new selection is therefore set only after this step; set earlier, it
        // would be wiped.
        if (actionMode != null)
        {
            actionMode.finish();
        }

        selectedEvent = event;
        EpgController.getOrCreateInstance(activity).runTask(event, "EVENT_SELECTED");
        EpgController.log("Showing contextual actionbar for event: " + event.getTitle() + " and view " + view.getId() + " and list " + toString(), false, false, false);
        view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
        view.setActivated(true);
        selectedView = view;
        selectedViews.add(view);

        if (activity instanceof MainActivity)
        {
            actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
        }

        // If no action mode could be started, the menu passed is null and updateMenuVisibility
        // returns without changing anything.
        updateMenuVisibility(this, event, actionMode != null ? actionMode.getMenu() : menu, context, selectedEvents);
        return true;
    }

    /**
     * When show is true, shows the movie icon with a click handler bound to this event; otherwise
     * hides the button. A null button is ignored.
     */
    public final void setupMovieButton(ImageButton button, boolean show, EpgEvent event)
    {
        if (button != null)
        {
            if (show)
            {
                button.setVisibility(View.VISIBLE);
                button.setImageDrawable(EpgController.getOrCreateInstance(context).getThemeDrawable(R.attr.icon_list_movie));
                button.setOnClickListener(new MovieButtonListener(this, event));
                return;
            }

            button.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the service column of a row and returns false only when there is neither a picon nor a
     * name button to show. It handles three cases: a provider image with no stored picon, loaded
     * through Glide or shown as a placeholder when loadImage is false; a stored picon bitmap; or
     * the service name as text. Each width is the size setting's computed width plus iconPadding.
     */
    public final boolean bindEventViews(String reference, String serviceName, ImageButton piconButton, Button nameButton, int index, boolean clickable, EpgEvent event, TextView numberView, boolean showNumber, boolean showServiceName, int sizeSetting, boolean compact, boolean loadImage)
    {
        int normalWidth = BaseEventAdapter2.computeWidth(sizeSetting, false, compact);
        int largeWidth = BaseEventAdapter2.computeWidth(sizeSetting, true, compact);

        // A reference containing "FROM BOUQUET" is replaced by the service id found for
        // serviceName, and every lookup below uses this resolved reference.
        String serviceRef = reference != null && reference.contains("FROM BOUQUET") ? EpgController.getOrCreateInstance(context).findServiceId(serviceName) : reference;

        if (numberView != null)
        {
            if (showServiceName || showNumber)
            {
                if (showNumber && showServiceName)
                {
                    // The addition runs before the concatenation, so index 4 gives "5 - " followed
                    // by the event's service name, or nothing after the dash when the event or its
                    // name is null.
                    numberView.setText(index + 1 + " - " + (event != null && event.getServiceName() != null ? event.getServiceName() : ""));
                }
                else if (showServiceName)
                {
                    numberView.setText(event != null && event.getServiceName() != null ? event.getServiceName() : "");
                }
                else
                {
                    numberView.setText("" + (index + 1));
                }

                // 0 is View.VISIBLE and 8 is View.GONE. When the number shows, the picon and name
                // buttons get paddingPx of bottom padding.
                numberView.setVisibility(0);
                piconButton.setPadding(0, 0, 0, paddingPx);

                if (nameButton != null)
                {
                    nameButton.setPadding(0, 0, 0, paddingPx);
                }
            }
            else
            {
                numberView.setVisibility(8);
                piconButton.setPadding(0, 0, 0, 0);

                if (nameButton != null)
                {
                    nameButton.setPadding(0, 0, 0, 0);
                }
            }
        }

        // The cases are tried in order: a provider image without a stored picon, then a stored
        // picon, then the text fallback. The service is looked up twice in this test and once more
        // for the load.
        if (usePicons && !EpgController.getOrCreateInstance(context).hasPicon(serviceRef) && EpgController.getOrCreateInstance(context).findServiceByName(null, serviceRef) != null
                && EpgController.getOrCreateInstance(context).findServiceByName(null, serviceRef).provider != null)
        {
            // Without loadImage a fixed placeholder drawable is shown and no image request is
            // made.
            if (!loadImage)
            {
                piconButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_movie_creation_grey600_48dp));
                piconButton.setVisibility(0);

                if (nameButton != null)
                {
                    nameButton.setVisibility(8);
                }
            }
            else
            {
                if (nameButton != null)
                {
                    nameButton.setVisibility(8);
                }

                piconButton.setVisibility(0);

                // Glide needs a context, so a null context throws before the request is built.
                Context loadContext = this.context;

                if (loadContext == null)
                {
                    throw new NullPointerException("You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
                }

                ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(loadContext)
                        .load(EpgController.getOrCreateInstance(context).findServiceByName(null, serviceRef).provider).dontAnimate()).apply(new RequestOptions()))
                        .listener(new PiconLoadListener(this, serviceRef, piconButton, serviceName, nameButton, largeWidth, normalWidth, clickable, serviceRef, event, numberView)).into(piconButton);
            }
        }
        else if (usePicons && EpgController.getOrCreateInstance(context).hasPicon(serviceRef))
        {
            // The second argument tells getPicon whether this adapter is a ChannelListAdapter.
            piconButton.setImageBitmap(EpgController.getOrCreateInstance(context).getPicon(serviceRef, this instanceof ChannelListAdapter));

            if (nameButton != null)
            {
                nameButton.setVisibility(8);
            }

            piconButton.setVisibility(0);

            if (clickable)
            {
                // Only clickable rows get the tap and long-press listeners.
                piconButton.setOnClickListener(new PiconClickListener(this, serviceRef, event));
                piconButton.setOnLongClickListener(new PiconClickListener(this, serviceRef, event));
            }

            if ((numberView != null) && (piconBackground == 2))
            {
                numberView.setTextColor(piconTextColorDark);
            }

            // This branch reads the controller's current width setting, while the other branches
            // use largeIcons as read in the constructor. For example, a computed width of 60
            // pixels becomes 60 plus the 20dp iconPadding.
            if (EpgController.getOrCreateInstance(context).isPiconWidthLarge())
            {
                piconButton.getLayoutParams().width = (iconPadding + largeWidth);

                if (numberView != null)
                {
                    numberView.getLayoutParams().width = (largeWidth + iconPadding);
                }
            }
            else
            {
                piconButton.getLayoutParams().width = (iconPadding + normalWidth);

                if (numberView != null)
                {
                    numberView.getLayoutParams().width = (normalWidth + iconPadding);
                }
            }
        }
        else
        {
            // Without a name button the picon button stays visible at the computed width, and the
            // method reports false.
            if (nameButton == null)
            {
                piconButton.setVisibility(0);

                if (largeIcons)
                {
                    piconButton.getLayoutParams().width = (largeWidth + iconPadding);
                }
                else
                {
                    piconButton.getLayoutParams().width = (normalWidth + iconPadding);
                }

                return false;
            }

            // No picon available: show the service name as text instead
            piconButton.setVisibility(8);

            // The name button takes the picon width only when picons are enabled; otherwise it
            // keeps its width from the layout.
            if (usePicons)
            {
                if (largeIcons)
                {
                    nameButton.getLayoutParams().width = (largeWidth + iconPadding);
                }
                else
                {
                    nameButton.getLayoutParams().width = (normalWidth + iconPadding);
                }
            }

            if (piconBackground == 2)
            {
                nameButton.setTextColor(piconTextColorDark);
            }

            nameButton.setVisibility(0);

            if ((numberView != null) && (piconBackground == 2))
            {
                numberView.setTextColor(piconTextColorDark);
            }

            // In this fallback the number view shows only the position, such as "5" for index 4,
            // or an empty string; the service name goes on the name button instead.
            if (numberView != null)
            {
                if (showNumber)
                {
                    numberView.setText("" + (index + 1));
                }
                else
                {
                    numberView.setText("");
                }
            }

            nameButton.setText(serviceName);

            if (clickable)
            {
                nameButton.setOnClickListener(new PiconClickListener(this, serviceRef, event));
                nameButton.setOnLongClickListener(new PiconClickListener(this, serviceRef, event));
            }
        }

        return true;
    }

    /**
     * Shows the timer button and returns true when the controller holds a timer for the event;
     * otherwise hides the button and returns false. A click clears the selection and then opens
     * the timer editor for this event.
     */
    public final boolean setupTimerButton(ImageButton button, final EpgEvent event, Integer scheduledRecordings, boolean calendar)
    {
        if (button != null)
        {
            AutoTimer timer = EpgController.getOrCreateInstance(context).findTimer(event);

            if (timer != null)
            {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        clearSelection();

                        ContentFragment listener = actionListener;

                        if (listener != null)
                        {
                            Activity owner = activity;

                            if (owner != null)
                            {
                                listener.showTimerEditor(owner, false, event);
                            }
                        }
                    }
                });

                // The icon is chosen by the first match: an unset timer, then startMargin equal to
                // 1, then an event running now, then sourceType 1, and otherwise the default timer
                // icon.
                if (timer.isUnset())
                {
                    button.setImageDrawable(EpgController.getOrCreateInstance(context).getThemeDrawable(R.attr.icon_timer_offline));
                    return true;
                }

                if (timer.startMargin == 1)
                {
                    button.setImageDrawable(EpgController.getOrCreateInstance(context).getThemeDrawable(R.attr.icon_list_fav));
                    return true;
                }

                Date now = EpgController.getServerDate();
                Date start = event.start;
                Date end;
                // Running means the event started before, and ends after, the server's current
                // time; end is read only after the start test passes.
                boolean recording = start != null && start.getTime() < now.getTime() && (end = event.end) != null && end.getTime() > now.getTime();

                // A running event gets only the active tint, and the drawable already on the
                // button stays.
                if (recording)
                {
                    button.setColorFilter(EpgController.getOrCreateInstance(context).getThemeColor(R.attr.colorListIconTimerActive));
                }
                else if (timer.sourceType == 1)
                {
                    button.setImageDrawable(EpgController.getOrCreateInstance(context).getThemeDrawable(R.attr.icon_list_timer_zap));
                }
                else
                {
                    button.setImageDrawable(EpgController.getOrCreateInstance(context).getThemeDrawable(R.attr.icon_list_timer));
                    button.setColorFilter(EpgController.getOrCreateInstance(context).getThemeColor(R.attr.colorListIconTimer));
                }

                return true;
            }

            button.setVisibility(View.GONE);
        }

        return false;
    }

    /**
     * Sets a bound row's background: the activated drawable when the event is selected, otherwise
     * getItemBackground.
     */
    public final void updateSelectionBackground(View item, EpgEvent event)
    {
        if (isMultiSelectMode())
        {
            boolean selected = false;

            // Multi-select mode tests every selected event with matches, while single mode tests
            // selectedEvent with equals.
            for (EpgEvent selectedItem : getSelectedEvents())
            {
                if (selectedItem.matches(event))
                {
                    selected = true;
                }
            }

            if (selected)
            {
                item.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
            }
            else
            {
                item.setBackgroundDrawable(getItemBackground(event));
            }
        }
        else if (event.equals(selectedEvent))
        {
            item.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_activated_holo));
        }
        else
        {
            item.setBackgroundDrawable(getItemBackground(event));
        }
    }

    @Override
    public void clearSelection()
    {
        // Finishing the action mode runs its destroy callback before the fields below are cleared.
        if (actionMode != null)
        {
            actionMode.finish();
        }

        selectedEvent = null;
        selectedEvents.clear();

        // Only multi-select mode resets the backgrounds to null here, but selectedViews is emptied
        // in both modes.
        if (isMultiSelectMode())
        {
            for (View view : (ArrayList<View>) selectedViews)
            {
                view.setBackgroundDrawable(null);
            }
        }

        selectedViews.clear();

        // Unlike the destroy callback, this does not switch refresh on first; updateRefreshForView
        // alone decides its state.
        if (actionListener != null)
        {
            ListView list = (ListView) listView;

            if (list != null)
            {
                actionListener.updateRefreshForView(list);
            }
            else
            {
                actionListener.setRefreshEnabled(false);
            }
        }

        if (actionModeActive)
        {
            actionModeActive = false;
        }
    }

    /**
     * Walks a cursor from getCursorData to the row whose eventId equals eventId, then attaches
     * that row's neighbours. It returns null unless the holder built from the cursor is a
     * ServiceItem and the id is non-null. Once a search runs, the cursor is closed whether it
     * finds a row, misses or throws, so getCursorData has to supply a cursor that this method may
     * close.
     */
    @Override
    public final EpgEvent getEventByUid(Integer eventId)
    {
        Cursor cursor = getCursorData();
        // Built without a view, only so that createEvent can read the columns.
        RowHolder holder = createViewHolder(cursor, null);

        if ((holder instanceof ServiceItem) && (eventId != null))
        {
            EpgEvent found = null;

            try
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    EpgEvent event = createEvent(cursor, holder);

                    if (eventId.equals(event.eventId))
                    {
                        // Called while the cursor still rests on the matched row, because
                        // loadNeighbours moves relative to that position.
                        loadNeighbours(cursor, event, holder);
                        found = event;
                        break;
                    }

                    cursor.moveToNext();
                }
            }
            catch (Throwable e)
            {
                // Any error closes the cursor and is rethrown unchanged.
                if (cursor != null)
                {
                    cursor.close();
                }
                throw e;
            }

            cursor.close();
            return found;
        }

        return null;
    }

    /**
     * A cursor error is logged and reported as id 0 instead of being thrown.
     */
    @Override
    public final long getItemId(int position)
    {
        try
        {
            return super.getItemId(position);
        }
        catch (Exception e)
        {
            EpgController.logError(new StringBuilder("Cursoradapter getItemId() ").append(getClass().toString()).toString(), e);
            return 0L;
        }
    }

    /**
     * A failing bind is logged, and the recycled view, which may be null, is returned unchanged.
     */
    @Override
    public View getView(int position, View view, ViewGroup group)
    {
        try
        {
            return super.getView(position, view, group);
        }
        catch (Exception e)
        {
            EpgController.logError(new StringBuilder("Cursoradapter getView ").append(getClass().toString()).toString(), e);
            return view;
        }
    }

    /**
     * In multi-select mode, selects every row of the adapter's own cursor; in single mode it does
     * nothing.
     */
    @Override
    public final void selectAll()
    {
        if (isMultiSelectMode())
        {
            actionModeActive = true;

            if (actionListener != null)
            {
                actionListener.setRefreshEnabled(false);
            }

            // Uses the adapter's own cursor instead of getCursorData and leaves it positioned
            // after the last row.
            Cursor cursor = getCursor();
            cursor.moveToFirst();
            Menu menu = null;
            RowHolder holder = createViewHolder(cursor, null);

            selectedEvents.clear();

            EpgEvent event = null;

            // Builds an event for each row, and the last one built is the event
            // updateMenuVisibility receives.
            while (!cursor.isAfterLast())
            {
                event = createEvent(cursor, holder);
                selectedEvents.add(event);
                cursor.moveToNext();
            }

            if ((actionMode == null) && (activity instanceof MainActivity))
            {
                actionMode = ((MainActivity) activity).startSupportActionMode(actionModeCallback);
            }

            String str = activity.getResources().getString(R.string.selected);
            actionMode.setTitle(selectedEvents.size() + " " + str);

            updateMenuVisibility(this, event, actionMode != null ? actionMode.getMenu() : menu, context, selectedEvents);
        }
    }

    /**
     * Finds the row whose event hash equals hash, then reads forward while matchesTime holds
     * between the event read last and the matched one, and returns the last event read. If the
     * matched event matches itself in time and the next row's event does not, that next event is
     * returned. Neighbours are loaded from the cursor's final position, and the cursor is closed
     * as in getEventByUid.
     */
    @Override
    public final EpgEvent getEventByEventId(Integer hash)
    {
        Cursor cursor = getCursorData();
        RowHolder holder = createViewHolder(cursor, null);

        if ((holder instanceof ServiceItem) && (hash != null))
        {
            EpgEvent found = null;

            try
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    EpgEvent candidate = createEvent(cursor, holder);

                    if (candidate.computeHash() == hash.intValue())
                    {
                        cursor.moveToNext();
                        EpgEvent result = candidate;

                        while ((!cursor.isAfterLast()) && (result.matchesTime(candidate)))
                        {
                            result = createEvent(cursor, holder);
                            cursor.moveToNext();
                        }

                        loadNeighbours(cursor, result, holder);
                        found = result;
                        break;
                    }

                    cursor.moveToNext();
                }
            }
            catch (Throwable e)
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                throw e;
            }

            cursor.close();
            return found;
        }

        return null;
    }

    /**
     * Parses each raw start column with the database timestamp pattern and compares it with the
     * event's start millis. The first row with the same instant is returned with its neighbours
     * attached.
     */
    @Override
    public final EpgEvent getEventByStartTime(EpgEvent event)
    {
        Cursor cursor = getCursorData();
        RowHolder holder = createViewHolder(cursor, null);

        if (holder instanceof ServiceItem)
        {
            EpgEvent found = null;

            try
            {
                cursor.moveToFirst();
                // A cursor without a start column throws here; that path closes the cursor and
                // rethrows.
                int startColumn = cursor.getColumnIndexOrThrow("start");

                while (!cursor.isAfterLast())
                {
                    Date date = parseStartTime(cursor.getString(startColumn));

                    if ((date != null) && (date.getTime() == event.getStartMillis()))
                    {
                        found = createEvent(cursor, holder);
                        loadNeighbours(cursor, found, holder);
                        break;
                    }

                    cursor.moveToNext();
                }
            }
            catch (ParseException e)
            {
                // A null, empty or unparseable start value in any row ends the search with null,
                // even if a later row would match.
                if (cursor != null)
                {
                    cursor.close();
                }
                return null;
            }
            catch (Throwable e)
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                throw e;
            }

            cursor.close();
            return found;
        }

        return null;
    }

    /**
     * Mirror of getEventByEventId that reads backwards from the row with the matching hash, and
     * stops at the start of the cursor or when matchesTime no longer holds.
     */
    @Override
    public final EpgEvent getPreviousEvent(Integer hash)
    {
        Cursor cursor = getCursorData();
        RowHolder holder = createViewHolder(cursor, null);

        if ((holder instanceof ServiceItem) && (hash != null))
        {
            EpgEvent found = null;

            try
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    EpgEvent candidate = createEvent(cursor, holder);

                    if (candidate.computeHash() == hash.intValue())
                    {
                        cursor.moveToPrevious();
                        EpgEvent result = candidate;

                        while ((!cursor.isBeforeFirst()) && (result.matchesTime(candidate)))
                        {
                            result = createEvent(cursor, holder);
                            cursor.moveToPrevious();
                        }

                        loadNeighbours(cursor, result, holder);
                        found = result;
                        break;
                    }

                    cursor.moveToNext();
                }
            }
            catch (Throwable e)
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                throw e;
            }

            cursor.close();
            return found;
        }

        return null;
    }

    /**
     * Cancels the background load with interruption, then closes the adapter's cursor; any
     * exception in either step is swallowed.
     */
    @Override
    public final void cancelLoading()
    {
        try
        {
            if ((loadTask != null) && (!loadTask.isCancelled()))
            {
                getClass().toString();
                loadTask.cancel(true);
            }

            if ((getCursor() != null) && (!getCursor().isClosed()))
            {
                getCursor().close();
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public final List<EpgEvent> getSelectedEvents()
    {
        // In single mode the list is usually empty, so the lone selectedEvent is added here and
        // stays in it. Callers receive the live list.
        if ((selectedEvents.size() == 0) && (selectedEvent != null))
        {
            selectedEvents.add(selectedEvent);
        }

        return selectedEvents;
    }

    // Attaches the events of the following and the preceding cursor rows
    public final void loadNeighbours(Cursor cursor, EpgEvent event, RowHolder holder)
    {
        // Starting from the event's row, the next row is read first and stored as previous; two
        // steps back reach the row before the event's row, which is stored as next. For example,
        // with the event on row 5, row 6 fills previous, row 4 fills next and the cursor ends on
        // row 4. On the first row, next is not assigned.
        cursor.moveToNext();

        if (!cursor.isAfterLast())
        {
            event.previous = createEvent(cursor, holder);
        }

        cursor.moveToPrevious();
        cursor.moveToPrevious();

        if (!cursor.isBeforeFirst())
        {
            event.next = createEvent(cursor, holder);
        }
    }

    /**
     * Null or empty input throws ParseException at offset 0. Otherwise DateUtils.parseDate tries
     * the database timestamp pattern and throws ParseException when the value does not fit.
     */
    public final Date parseStartTime(String value) throws ParseException
    {
        if (value == null || value.length() <= 0)
        {
            throw new ParseException("Null value", 0);
        }

        return DateUtils.parseDate(value, EpgDatabaseHelper.getTimestampFormat().getPattern());
    }

    /**
     * Unselected rows get a null background here; subclasses override this to supply their own.
     */
    public Drawable getItemBackground(EpgEvent event)
    {
        return null;
    }

    /**
     * Has to return a cursor that the lookup methods may walk and close.
     */
    public abstract Cursor getCursorData();

    /**
     * Multi-select applies only to BouquetDetailAdapter unless a subclass overrides this.
     */
    public boolean isMultiSelectMode()
    {
        return this instanceof BouquetDetailAdapter;
    }

    /**
     * Binds without an event, so a service name shown in the number view comes out empty.
     */
    public final boolean bindEventViewsSimple(String reference, String serviceName, ImageButton piconButton, Button nameButton, int index, boolean clickable, TextView numberView, boolean showNumber, boolean showServiceName, int sizeSetting, boolean compact)
    {
        return bindEventViewsWithEvent(reference, serviceName, piconButton, nameButton, index, clickable, null, numberView, showNumber, showServiceName, sizeSetting, compact);
    }

    /**
     * Binds with loadImage false, so provider images are never requested and the placeholder
     * drawable is shown instead.
     */
    public final boolean bindEventViewsWithEvent(String reference, String serviceName, ImageButton piconButton, Button nameButton, int index, boolean clickable, EpgEvent event, TextView numberView, boolean showNumber, boolean showServiceName, int sizeSetting, boolean compact)
    {
        return bindEventViews(reference, serviceName, piconButton, nameButton, index, clickable, event, numberView, showNumber, showServiceName, sizeSetting, compact, false);
    }

    @Override
    public final void refreshAll(boolean force)
    {
    }

    /**
     * Delegates to SimpleCursorAdapter, which closes the cursor being replaced.
     */
    @Override
    public final void changeCursor(Cursor cursor)
    {
        super.changeCursor(cursor);
    }

    /**
     * Hook for subclasses; resetCache routes here.
     */
    @Override
    public void onPageChanged(int page)
    {
    }

    @Override
    public final void setSelectedEvent(EpgEvent event)
    {
        selectedEvent = event;
    }

    /**
     * Lists on this adapter never ask for more pages unless a subclass overrides this.
     */
    @Override
    public boolean canLoadMore()
    {
        return false;
    }

    @Override
    public String getEmptyText()
    {
        return "";
    }

    @Override
    public final View getListView()
    {
        return (ListView) listView;
    }

    @Override
    public String getHeaderText()
    {
        return "";
    }

    @Override
    public void setFilterText(String filter)
    {
    }

    @Override
    public void onSelectionChanged(int selection)
    {
    }

    @Override
    public final EpgEvent getSelectedEvent()
    {
        return selectedEvent;
    }

    /**
     * The current filter text serves as the cache key.
     */
    @Override
    public final String getCacheKey()
    {
        return currentFilter;
    }

    @Override
    public final void resetCache(int page)
    {
        onPageChanged(page);
    }

    @Override
    public final void onListShown()
    {
    }

    @Override
    public abstract EpgEvent createEvent(Cursor cursor, RowHolder holder);

    /**
     * Builds a holder with no view, used only to read columns.
     */
    @Override
    public final RowHolder getViewHolderForCursor(Cursor cursor)
    {
        return createViewHolder(cursor, null);
    }

    public abstract RowHolder createViewHolder(Cursor cursor, View view);

    /**
     * Default action bar menu; subclasses override this to inflate another one.
     */
    public int getContextMenuResId()
    {
        return R.menu.menu_actionbar_baseepg;
    }

    // ===== EventAdapterBase under the names the RecyclerView adapters use =====

    @Override
    public final EpgEvent getEventById(Integer id)
    {
        // Runs the same search, with the same cursor handling, as getEventByUid.
        return getEventByUid(id);
    }

    @Override
    public final EpgEvent getEventAt(Integer id)
    {
        // Forwards to the hash lookup, so id here is an event hash, not an event id.
        return getEventByEventId(id);
    }

    @Override
    public final EpgEvent findEventByStart(EpgEvent event)
    {
        return getEventByStartTime(event);
    }

    @Override
    public final void stopLoading()
    {
        cancelLoading();
    }

    @Override
    public final RowHolder createCursorInfo(Cursor cursor)
    {
        return getViewHolderForCursor(cursor);
    }

    @Override
    public final EpgEvent createEventFromCursor(Cursor cursor, RowHolder holder)
    {
        return createEvent(cursor, holder);
    }

    /**
     * Closes only the adapter's own cursor; unlike cancelLoading, it leaves the load task running.
     */
    @Override
    public final void closeCursor()
    {
        Cursor cursor = getCursor();

        if ((cursor != null) && (!cursor.isClosed()))
        {
            cursor.close();
        }
    }

    /**
     * The event is not used; the whole list is notified as changed.
     */
    @Override
    public final void notifyEventChanged(EpgEvent event)
    {
        notifyDataSetChanged();
    }

    /** API 24 (Android N) or newer: the picons are measured for it (the {@code compact} argument of the binders). */
    public final boolean atLeastAndroidN = Build.VERSION.SDK_INT >= 24;

    /** Loads the list again; the lists name this job refresh or reload. */
    public void refresh(int page)
    {
        reload(page);
    }

    /** Setting the quick-search filter of a list. */
    public void setFilter(String filter)
    {
        setFilterText(filter);
    }

    /** The fragment's action ended: the selection and its action mode are dropped. */
    public void onReset()
    {
        clearSelection();
    }

    /**
     * Same as onReset, so a subclass that overrides onReset changes this too.
     */
    public final void onActionDone()
    {
        onReset();
    }
}
