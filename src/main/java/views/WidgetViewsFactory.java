package views;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.widget.prime.PrimeWidgetConfigure;

import java.util.ArrayList;

/**
 * The cards of the prime-time widget: the prime-time events of the bouquet the widget was set up with, each with its
 * service, start time, title and (if chosen) picon. A tap on a card opens the event in the app (through the provider's
 * "TOAST_ACTION" template with the event's service and start).
 */
public final class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    public final Context context;
    public final int widgetId;
    public final ArrayList<EpgEvent> events = new ArrayList<>();

    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Cleared first, so a widget whose bouquet was never saved or is gone shows no cards
        // rather than the old ones.
        events.clear();
        Object bouquetRef = PrimeWidgetConfigure.getSavedValue(context, widgetId, "bq");
        if (bouquetRef == null) {
            return;
        }
        EpgController controller = EpgController.getOrCreateInstance(context);
        // The saved bouquet value must be a String reference; any other type throws here.
        ServiceBouquet bouquet = controller.findBouquetByRef((String) bouquetRef);
        if (bouquet == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = controller.database.getEventsCursor(null, bouquet, false, true, false, true, false);
            // An empty cursor fails moveToFirst and leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    events.add(EpgDatabaseHelper.cursorToEvent(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            EpgController.logException("Prime widget: loading the events failed", e);
        } finally {
            // Closed on every path, including after a failure.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onDestroy() {
        events.clear();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_prime_item);
        // A position outside the list gets an empty card instead of an exception.
        if (position < 0 || position >= events.size()) {
            return views;
        }
        EpgEvent event = events.get(position);
        views.setTextViewText(R.id.widgetItemService, event.getName());
        // An event without a start shows an empty time, and its click carries no start.
        views.setTextViewText(R.id.widgetItemTime, event.start != null ? EpgDatabaseHelper.getTimeFormat().format(event.start) : "");
        views.setTextViewText(R.id.widgetItemTitle, event.getTitle());

        // The picon option counts only when it is saved as Boolean true; absent or any other value
        // means off.
        boolean picons = Boolean.TRUE.equals(PrimeWidgetConfigure.getSavedValue(context, widgetId, "picon"));
        Bitmap picon = picons ? EpgController.getOrCreateInstance(context).getPicon(event.getReference(), false) : null;
        if (picon != null) {
            views.setImageViewBitmap(R.id.widgetItemPicon, picon);
            views.setViewVisibility(R.id.widgetItemPicon, View.VISIBLE);
        } else {
            // Visibility is set on both branches, so a card without a picon never shows a picon
            // view.
            views.setViewVisibility(R.id.widgetItemPicon, View.GONE);
        }

        // Android merges this fill-in intent into the pending intent template of the list, adding
        // only the event's service and start.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF", event.getReference());
        fillInIntent.putExtra("de.zenrotec.dreamepg.widget.EVENT_START",
                event.start != null ? EpgDatabaseHelper.getTimestampFormat().format(event.start) : null);
        views.setOnClickFillInIntent(R.id.widgetItemLayout, fillInIntent);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every card uses the one widget_prime_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are list positions, which point to other events after each reload.
        return false;
    }
}
