package de.zenrotec.dreamepg.widget.prime;

import app.database.EpgDatabaseHelper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.Date;

import app.core.EpgController;

/**
 * Handles item clicks, configuration changes and refresh requests for all prime widget instances.
 */
public class PrimeWidgetProvider extends AppWidgetProvider {
	@Override
	public final void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public final void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public final void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		try {
			// A TOAST_ACTION arrives when a stack item is clicked: the shared template merged with
			// that item's fill-in intent. An intent with no action throws here, and the catch
			// below absorbs it.
			if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION")) {
				String serviceRef = intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF");
				String eventSRef = intent.getStringExtra("de.zenrotec.dreamepg.widget.EVENT_START");
				Intent i = new Intent(context, MainActivity.class);
				i.putExtra("de.zenrotec.dreamepg.widget.EVENT_SERVICEREF", serviceRef);
				i.putExtra("de.zenrotec.dreamepg.widget.EVENT_START", eventSRef);
				// Required because the activity is started from a receiver context, not an
				// activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()));
				i.setAction("de.zenrotec.dreamepg.widget.EVENT_ID");
				context.startActivity(i);
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.prime.CONFIGURATION_CHANGED")) {
				// Update all widget instances
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), PrimeWidgetProvider.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				onUpdate(context, appWidgetManager, appWidgetIds);
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS")) {

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), PrimeWidgetProvider.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

				// This makes each stack's views factory reload its data before the views are
				// rebuilt below.
				for (int i = 0; i < appWidgetIds.length; i++) {
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.stack_view);
				}

				onUpdate(context, appWidgetManager, appWidgetIds);

			}

			// Standard app widget broadcasts are still dispatched by the superclass, which calls
			// onUpdate and the other callbacks.
			super.onReceive(context, intent);
		} catch (Exception e) {
			// Failures while handling widget broadcasts are ignored
		}

	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each widget id gets its own adapter intent and RemoteViews. The click template is shared
		// by all of them.
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Here we setup the intent which points to the PrimeWidgetService
			// which will
			// provide the views for this collection.
			Intent intent2 = new Intent(context, PrimeWidgetService.class);
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// When intents are compared, the extras are ignored, so we need to
			// embed the extras
			// into the data so that the extras will not be ignored.
			intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					EpgController.getOrCreateInstance(context).isDarkSkin() ? R.layout.widget_prime_layout_dark : R.layout.widget_prime_layout);
			remoteViews.setRemoteAdapter(appWidgetIds[i], R.id.stack_view, intent2);

			// The empty view is displayed when the collection has no items.
			// It
			// should be a sibling of the collection view.
			remoteViews.setEmptyView(R.id.stack_view, R.id.empty_view);

			// Here we setup the a pending intent template. Individuals items
			// of a collection
			// cannot setup their own pending intents, instead, the collection
			// as a whole can
			// setup a pending intent template, and the individual items can
			// set a fillInIntent
			// to create unique before on an item to item basis.
			Intent toastIntent = new Intent(context, PrimeWidgetProvider.class);
			toastIntent.setAction("de.zenrotec.dreamepg.TOAST_ACTION");
			toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));

			// With request code 0 and a fixed action, every instance gets the same PendingIntent,
			// and FLAG_UPDATE_CURRENT leaves the last widget id in its extras. From Android S on,
			// FLAG_MUTABLE is needed so item fill-in intents can add their extras.
			PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);

			// And finally we can call updateAppWidget on the manager for
			// this appWidgetId.
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
