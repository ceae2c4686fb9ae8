/*
 * Shows the stored auto-timer definitions in a RecyclerView. Rows come from a database cursor,
 * each row becomes a SearchCriteria, and each item is bound to a list row showing its title, a
 * search line, an enabled or disabled icon and an optional link button. createColumnIndexes
 * resolves the column positions once per cursor, and createEvent then reads every row through
 * those positions. queryCursor also reports the row count through runTask under
 * "TIMER_COUNT_AUTOTIMER". Taps and long taps go to the separate click listeners, and
 * onItemChanged resets the cache and reloads the visible rows.
 */
package app.timer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.decor.BaseAdapterCallback;
import app.decor.BaseEventAdapter2;
import app.decor.ColumnInfo;
import app.search.SearchPagerAdapter;
import app.autotimer.SearchCriteria;
import app.ContentFragment;
import app.core.EpgController;
import app.model2.EpgEvent;

import de.zenrotec.dreamepg.premium.R;

import java.util.Collections;

public final class AutoTimerAdapter extends BaseEventAdapter2<AutoTimerAdapter.AutoTimerViewHolder>
{
    /**
     * Resolved once from the theme attribute and reused on every bind, so a theme change only
     * takes effect in a new adapter.
     */
    public final int enabledColor;
    public final int disabledColor;

    public final int itemLayout;
    /**
     * The screen width less EpgController.dpToPx(100). It is applied as the maximum width of both
     * text views on every bind.
     */
    public final int textMaxWidth;
    public final Context context;

    public AutoTimerAdapter(Activity activity, int itemLayout, Activity parentActivity, TimerFragment fragment, RecyclerView recyclerView, ExtendedTimerDiffCallback timerDiffCallback, BaseAdapterCallback callback, int searchMode)
    {
        super(parentActivity, fragment, recyclerView, timerDiffCallback, callback, searchMode);
        this.itemLayout = itemLayout;
        // Key under which onItemChanged saves the list scroll position through
        // ContentFragment.savePosition.
        this.cacheKey = "AutoTimerList";
        this.context = activity;
        this.textMaxWidth = EpgController.getInstance().getScreenWidth() - EpgController.dpToPx(100);
        this.enabledColor = EpgController.getOrCreateInstance(activity).getColorAttr(R.attr.color_text_title);
        this.disabledColor = EpgController.getOrCreateInstance(activity).getColorAttr(R.attr.color_text_title_disabled);

        // Starts the first load only after every field above is set.
        this.reloadVisible(null, null, false);
    }

    @NonNull
    @Override
    public final EpgEvent createEmptyEvent()
    {
        // Placeholder items are SearchCriteria too, so the cast in onBindViewHolder also holds for
        // them.
        return new SearchCriteria();
    }

    @Override
    public final int getEmptyMessageId()
    {
        return R.string.no_autotimer_empty;
    }

    @Override
    public final int getActionMenuId()
    {
        return R.menu.menu_actionbar_autotimer;
    }

    @Override
    public final ColumnInfo createColumnIndexes(Cursor cur)
    {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent. A cursor
        // without, for example, "tags" therefore fails here, before any row is read.
        AutoTimerColumns columns = new AutoTimerColumns();

        columns.aidIndex = cur.getColumnIndexOrThrow("aid");
        columns.titleIndex = cur.getColumnIndexOrThrow("title");
        columns.matchIndex = cur.getColumnIndexOrThrow("match");
        columns.enabledIndex = cur.getColumnIndexOrThrow("enabled");
        columns.afterIndex = cur.getColumnIndexOrThrow("after");
        columns.afterEventIndex = cur.getColumnIndexOrThrow("afterevent");
        columns.beforeIndex = cur.getColumnIndexOrThrow("before");
        columns.counterIndex = cur.getColumnIndexOrThrow("counter");
        columns.counterFormatIndex = cur.getColumnIndexOrThrow("counterformat");
        columns.encodingIndex = cur.getColumnIndexOrThrow("encoding");
        columns.timerFromIndex = cur.getColumnIndexOrThrow("timerfrom");
        columns.lastActivationIndex = cur.getColumnIndexOrThrow("lastactivation");
        columns.lastBeginIndex = cur.getColumnIndexOrThrow("lastbegin");
        columns.leftIndex = cur.getColumnIndexOrThrow("left");
        columns.locationIndex = cur.getColumnIndexOrThrow("location");
        columns.maxDurationIndex = cur.getColumnIndexOrThrow("maxduration");
        columns.offsetIndex = cur.getColumnIndexOrThrow("offset");
        columns.overrideAlternIndex = cur.getColumnIndexOrThrow("overridealtern");
        columns.searchCaseIndex = cur.getColumnIndexOrThrow("searchcase");
        columns.searchTypeIndex = cur.getColumnIndexOrThrow("searchtype");
        columns.seriesIndex = cur.getColumnIndexOrThrow("series");
        columns.timerToIndex = cur.getColumnIndexOrThrow("timerto");
        columns.vpsIndex = cur.getColumnIndexOrThrow("vps");
        columns.searchDuplicateDescIndex = cur.getColumnIndexOrThrow("searchduplicatedesc");
        columns.avoidDuplicateIndex = cur.getColumnIndexOrThrow("avoidduplicate");
        columns.justPlayIndex = cur.getColumnIndexOrThrow("justplay");
        columns.endTimeIndex = cur.getColumnIndexOrThrow("endtime");
        columns.serviceRefsIndex = cur.getColumnIndexOrThrow("servicerefs");
        columns.bouquetsIndex = cur.getColumnIndexOrThrow("bouquets");
        columns.excludeIndex = cur.getColumnIndexOrThrow("exclude");
        columns.includeIndex = cur.getColumnIndexOrThrow("include");
        columns.linkIndex = cur.getColumnIndexOrThrow("link");
        columns.tagsIndex = cur.getColumnIndexOrThrow("tags");

        return columns;
    }

    @Override
    public final EpgEvent createEvent(Cursor cursor, ColumnInfo columns1)
    {
        // The cast only succeeds for the object built by createColumnIndexes, so the two methods
        // must be used with the same cursor layout.
        AutoTimerColumns columns = (AutoTimerColumns) columns1;
        SearchCriteria result = new SearchCriteria();

        result.name = cursor.getString(columns.aidIndex);
        result.query = cursor.getString(columns.titleIndex);
        result.sortBy = cursor.getString(columns.matchIndex);

        String tmp;
        // Only a stored 1 counts as enabled. A 2, for example, gives false.
        result.enabled = nullToZero(cursor.getInt(columns.enabledIndex)) == 1;
        result.startDate = cursor.getString(columns.afterIndex);
        result.setPrimaryValue(cursor.getString(columns.afterEventIndex));
        result.setEndDateRaw(cursor.getString(columns.beforeIndex));

        tmp = cursor.getString(columns.counterIndex);
        // The counter column is read as text. Integer.parseInt throws on null, on "" or on
        // non-digits, and flags2 then becomes 0. "3" gives 3.
        try { result.flags2 = Integer.parseInt(tmp); } catch (Exception e) { result.flags2 = 0; }
        result.counterFormat = cursor.getString(columns.counterFormatIndex);
        result.charset = cursor.getString(columns.encodingIndex);
        result.tag = cursor.getString(columns.timerFromIndex);
        result.summary = cursor.getString(columns.lastActivationIndex);
        result.notes = cursor.getString(columns.lastBeginIndex);
        result.title = cursor.getString(columns.leftIndex);
        result.label = cursor.getString(columns.locationIndex);
        result.limit = nullToZero(cursor.getInt(columns.maxDurationIndex));
        result.setRange(cursor.getString(columns.offsetIndex));
        tmp = cursor.getString(columns.overrideAlternIndex);
        // Null, empty or non-numeric text leaves joinMode at the value it already held.
        try { if (tmp!=null && tmp.length()>0) result.joinMode = Integer.parseInt(tmp); } catch (Exception e) { }
        result.caseSensitivity = cursor.getString(columns.searchCaseIndex);
        result.matchType = cursor.getString(columns.searchTypeIndex);
        result.frozen = nullToZero(cursor.getInt(columns.seriesIndex)) == 1;
        result.station = cursor.getString(columns.timerToIndex);
        tmp = cursor.getString(columns.vpsIndex);
        // Only the text "yes" or "1" sets dirty. Anything else, including null, gives false.
        result.dirty = "yes".equals(tmp) || "1".equals(tmp);
        result.matchMode = nullToZero(cursor.getInt(columns.searchDuplicateDescIndex));
        result.offset = nullToZero(cursor.getInt(columns.avoidDuplicateIndex));
        result.inverted = nullToZero(cursor.getInt(columns.justPlayIndex)) == 1;
        result.revision = nullToZero(cursor.getInt(columns.endTimeIndex));

        // The stored value is a comma-separated list. "a,b" adds two entries. String.split drops
        // trailing empty parts, so "a,b," also adds two. Null or empty text clears the list
        // instead.
        String paramClause = cursor.getString(columns.serviceRefsIndex);
        if (paramClause!=null && paramClause.length() != 0)
            Collections.addAll(result.columns, paramClause.split(","));
        else
            result.columns.clear();

        // Same parsing as the list above, applied to the bouquets column.
        paramClause = cursor.getString(columns.bouquetsIndex);
        if (paramClause!=null && paramClause.length() != 0)
            Collections.addAll(result.selectedFields, paramClause.split(","));
        else
            result.selectedFields.clear();

        result.setIncludeRules(cursor.getString(columns.excludeIndex));
        result.setExcludeRules(cursor.getString(columns.includeIndex));
        // Read without nullToZero. onBindViewHolder shows the link button only when this value is
        // above zero.
        result.link = cursor.getInt(columns.linkIndex);
        result.tags = cursor.getString(columns.tagsIndex);

        return result;
    }

    @Override
    public final Cursor queryCursor()
    {
        // The cursor is returned open. Its row count is handed to runTask before returning.
        Cursor cursor = EpgController.getOrCreateInstance(context).database.queryAutoTimers();
        // Reports how many auto-timers were found, under the key shown.
        EpgController.getOrCreateInstance(context).runTask(cursor.getCount(), "TIMER_COUNT_AUTOTIMER");
        return cursor;
    }

    @Override
    public final boolean bothEventsNull(EpgEvent event1, EpgEvent event2)
    {
        // Items count as the same when the base check succeeds. Otherwise both must be non-null
        // and agree on name, title and getSortBy. Each of these values must also be non-null on
        // event1, so two null names never match.
        if (super.bothEventsNull(event1, event2))
            return true;

        if (event1 == null || event2 == null)
            return false;

        if ((((SearchCriteria)event1).name != null) && (((SearchCriteria)event1).name.equals(((SearchCriteria)event2).name)))
        {
            if ((event1.getTitle() != null) && (event1.getTitle().equals(event2.getTitle())))
            {
                if ((((SearchCriteria)event1).getSortBy() != null) && (((SearchCriteria)event1).getSortBy().equals(((SearchCriteria)event2).getSortBy())))
                    return true;
            }
        }

        return false;
    }

    @Override
    public final String getEmptyText()
    {
        return context.getString(R.string.prev_event_timer);
    }

    @Override
    public final String getHeaderText()
    {
        return context.getString(R.string.next_event_timer);
    }

    @Override
    public final void onItemChanged(int i)
    {
        // Drops the cached entry at index i before anything else, so the reload below rebuilds it
        // from the database.
        resetCache(i);

        // The scroll position is saved only while the adapter is attached to a controller, so the
        // reload does not lose the user's place.
        if (controller != null)
            ContentFragment.savePosition(recyclerView, cacheKey);

        this.reloadVisible(null, null, false);
    }

    @Override
    public final void onPageChanged(int position)
    {
        // Nothing to do
    }

    @Override
    public final boolean isSelectionMode()
    {
        // Always true for this list.
        return true;
    }

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        AutoTimerViewHolder vh = (AutoTimerViewHolder) holder;
        // getItemAt is asked with true, and the result is cast to SearchCriteria. This holds for
        // placeholders because createEmptyEvent returns that type.
        final SearchCriteria autoTimer = (SearchCriteria) getItemAt(position, true);

        // Items with hasImage set are shown as blank rows. The method returns before any colours,
        // icons or listeners are set.
        if (autoTimer.hasImage)
        {
            vh.titleView.setText("");
            vh.timeView.setText("");
            return;
        }

        vh.titleView.setMaxWidth(textMaxWidth);
        vh.timeView.setMaxWidth(textMaxWidth);

        String title = autoTimer.getTitle();
        vh.titleView.setText(title);
        // The title colour and the status icon both follow isEnabled, and both branches set them,
        // so a recycled row never keeps the previous item's state.
        if (autoTimer.isEnabled())
        {
            vh.titleView.setTextColor(enabledColor);
            vh.statusButton.setImageDrawable(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeDrawable(R.attr.icon_autotimer_enabled));
        } else
        {
            vh.titleView.setTextColor(disabledColor);
            vh.statusButton.setImageDrawable(EpgController.getOrCreateInstance(ContentFragment.mainActivity).getThemeDrawable(R.attr.icon_autotimer_disabled));
        }

        // A localized prefix followed by the search text from getSortBy.
        vh.timeView.setText(ContentFragment.mainActivity.getResources().getString(R.string.autotimer_search) + autoTimer.getSortBy());

        final View itemView = holder.itemView;

        // New listeners are made on every bind and capture this item, so a recycled row acts on
        // the item it shows now.
        itemView.setOnClickListener(new AutoTimerClickListener(this, autoTimer));
        itemView.setOnLongClickListener(new AutoTimerLongClickListener(this, autoTimer));

        // A positive link shows the link button and hides the placeholder view. Any other value
        // does the reverse, so exactly one of the two is visible.
        if (autoTimer.link > 0)
        {
            vh.linkButton.setVisibility(View.VISIBLE);
            vh.placeHolder.setVisibility(View.GONE);

            vh.linkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View v)
                {
                    // Clears any selection first. The search opens only while a controller and the
                    // main activity both exist.
                    clearSelection();
                    if (controller != null && ContentFragment.mainActivity != null)
                    {
                        // Both shared search pager page values are set to 0 before the search
                        // screen opens, so it starts on its first page. The query is "Autotimer:"
                        // followed by the title.
                        SearchPagerAdapter.defaultPage = 0;
                        SearchPagerAdapter.defaultPageOverride = 0;
                        ContentFragment.mainActivity.showSearchFragment(0, "Autotimer:" + autoTimer.getTitle());
                    }
                }
            });
        } else
        {
            vh.linkButton.setVisibility(View.GONE);
            vh.placeHolder.setVisibility(View.VISIBLE);
        }

        updateRowBackground(holder.itemView, autoTimer);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int pos)
    {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(activity).inflate(itemLayout, viewGroup, false);
        return new AutoTimerViewHolder(view);
    }

    /**
     * Looks up the five row views once per inflated row, so onBindViewHolder does not search the
     * view tree again.
     */
    public static final class AutoTimerViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleView;
        public final TextView timeView;
        public final ImageButton statusButton;
        public final ImageButton linkButton;
        public final View placeHolder;

        public AutoTimerViewHolder(@NonNull View view)
        {
            super(view);
            titleView = view.findViewById(R.id.eventNameLabel);
            timeView = view.findViewById(R.id.eventTimeLabel);
            statusButton = view.findViewById(R.id.imageButtonStatus);
            linkButton = view.findViewById(R.id.imageButtonTimerLink);
            placeHolder = view.findViewById(R.id.placeHolderView);
        }
    }

    /**
     * Holds the cursor column positions that createColumnIndexes fills and createEvent reads.
     * Every field stays 0 until it is filled.
     */
    public static final class AutoTimerColumns implements ColumnInfo
    {
        public int aidIndex;
        public int titleIndex;
        public int matchIndex;
        public int enabledIndex;
        public int endTimeIndex;
        public int serviceRefsIndex;
        public int bouquetsIndex;
        public int excludeIndex;
        public int includeIndex;
        public int afterIndex;
        public int afterEventIndex;
        public int beforeIndex;
        public int counterIndex;
        public int counterFormatIndex;
        public int encodingIndex;
        public int timerFromIndex;
        public int lastActivationIndex;
        public int lastBeginIndex;
        public int leftIndex;
        public int locationIndex;
        public int maxDurationIndex;
        public int offsetIndex;
        public int overrideAlternIndex;
        public int searchCaseIndex;
        public int searchTypeIndex;
        public int seriesIndex;
        public int timerToIndex;
        public int vpsIndex;
        public int searchDuplicateDescIndex;
        public int avoidDuplicateIndex;
        public int justPlayIndex;
        public int linkIndex;
        public int tagsIndex;
    }
}
