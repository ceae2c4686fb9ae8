/*
 * Draws single-service stream widgets and starts streaming the service when one is tapped.
 * onUpdate reads each instance's service reference, saved by StreamWidgetConfigure, and shows the
 * service's picon or name. It also attaches a broadcast that returns here as TOAST_ACTION carrying
 * that reference. onReceive turns the broadcast into a MainActivity launch with the STREAM_SERVICE
 * action, and redraws every instance when the configuration changes.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.Date;

import app.database.EpgDatabaseHelper;

import app.prefs.PreferencesManager;

import app.core.EpgController;

import app.model2.ServiceEntry;

public class StreamWidgetProvider extends AppWidgetProvider {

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

			if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION")) {

				// The reference is passed on unchanged, including the value "CURRENT".
				String item_svcref = intent.getStringExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF");

				Intent i = new Intent(context, MainActivity.class);
				i.putExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF", item_svcref);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The INTENTID extra gives each launch intent a distinct current-time value.
				i.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()));
				i.setAction("de.zenrotec.dreamepg.widget.STREAM_SERVICE");
				context.startActivity(i);

			} else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.stream.CONFIGURATION_CHANGED")) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

				ComponentName thisWidget = new ComponentName(context.getPackageName(), StreamWidgetProvider.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
				// Redraws every instance of this provider, not only the one that was configured.
				onUpdate(context, appWidgetManager, appWidgetIds);

			}

			// AppWidgetProvider's own onReceive routes the standard widget actions to onUpdate and
			// the other callbacks.
			super.onReceive(context, intent);

		} catch (Exception e) {
		}
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {

			int id = StreamWidgetConfigure.defaultId;
			// The key matches the one StreamWidgetConfigure writes, for example "stream_svc42" for
			// widget 42.
			String selectedService = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamWidgetProvider", 0).getString("stream_svc" + appWidgetIds[i], null);

			if (selectedService == null)
				selectedService = null;

			// Widgets that were never configured are skipped
			if (selectedService == null) {
				continue;
			}

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_stream_layout);

			// For "CURRENT" the layout keeps its default look, and only the click handlers below
			// are set.
			if (!selectedService.equals("CURRENT")) {

				// The stored value serves both as the name for the service lookup and as the picon
				// key.
				ServiceEntry s = EpgController.getOrCreateInstance(context).findServiceByName(null, selectedService);
				Bitmap picon = EpgController.getOrCreateInstance(context).getPicon(selectedService, false);

				// The picon branch runs only when the "check_usepicons" preference is on (default
				// true) and a bitmap exists; it shows the icon and hides the logo.
				if (PreferencesManager.init(context).getBoolean2("check_usepicons", true) && picon != null) {
					rv.setBitmap(R.id.imageButtonStreamIcon, "setImageBitmap", picon);
					rv.setTextViewText(R.id.streamLabel, context.getString(R.string.widget_stream_stream));

					if (s != null)
						rv.setTextViewText(R.id.streamLabel2, s.serviceName2);

					rv.setViewVisibility(R.id.imageButtonStreamIcon, View.VISIBLE);
					rv.setViewVisibility(R.id.buttonLogo, View.GONE);

				} else {

					rv.setTextViewText(R.id.streamLabel, context.getString(R.string.widget_stream_stream));

					// Without a picon, a found service shows its name with the icon and logo
					// hidden; an unknown service shows only the logo.
					if (s != null) {
						rv.setTextViewText(R.id.streamLabel2, s.serviceName2);
						rv.setViewVisibility(R.id.buttonLogo, View.GONE);
						rv.setViewVisibility(R.id.imageButtonStreamIcon, View.GONE);
					} else {
						rv.setViewVisibility(R.id.buttonLogo, View.VISIBLE);
						rv.setViewVisibility(R.id.imageButtonStreamIcon, View.GONE);
					}
				}

			}

			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			// From Android 12 (API 31) a PendingIntent must state its mutability, so
			// FLAG_IMMUTABLE is added there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;

			Intent intent2 = new Intent(context, StreamWidgetProvider.class);
			intent2.setAction("de.zenrotec.dreamepg.TOAST_ACTION");
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			intent2.putExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF", selectedService);

			// The widget id as request code keeps a separate PendingIntent per instance;
			// FLAG_UPDATE_CURRENT replaces the extras, so a tap carries the latest stored service.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetIds[i], intent2, pendingIntentFlags);
			// The whole widget, the icon and the logo all fire the same broadcast, so a tap works
			// whichever view is visible.
			rv.setOnClickPendingIntent(R.id.streamWidget, pendingIntent);
			rv.setOnClickPendingIntent(R.id.imageButtonStreamIcon, pendingIntent);
			rv.setOnClickPendingIntent(R.id.buttonLogo, pendingIntent);

			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);

		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);

	}

}
