/*
 * Draws stream-buttons widgets as a grid of up to 15 buttons for the services of a bouquet, and
 * turns a tap into a request to MainActivity to stream that service. onUpdate reads each widget's
 * bouquet and count from the preferences written by StreamButtonsWidgetConfigure and fetches the
 * services from EpgController. It gives each button a broadcast back to this provider whose action
 * ends in the button's slot index. onReceive maps that action back to a position, loads the
 * bouquet's services again and opens MainActivity with that service's reference, so a tap finds
 * its service only while the bouquet order is unchanged.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.Date;

import app.database.EpgDatabaseHelper;

import app.prefs.PreferencesManager;

import app.adapters.PiconAdapter;

import app.core.EpgController;

import app.model2.ServiceEntry;

public class StreamButtonsWidgetFullProvider extends AppWidgetProvider {

	/**
	 * Maps a zero-based button slot to its view id in the zap layouts, so 4 gives
	 * imageButtonPicon5; any position outside 0..14 returns 0.
	 */
	public static int getPiconViewId(int pos) {
		if (pos == 0)
			return R.id.imageButtonPicon1;
		if (pos == 1)
			return R.id.imageButtonPicon2;
		if (pos == 2)
			return R.id.imageButtonPicon3;
		if (pos == 3)
			return R.id.imageButtonPicon4;
		if (pos == 4)
			return R.id.imageButtonPicon5;
		if (pos == 5)
			return R.id.imageButtonPicon6;
		if (pos == 6)
			return R.id.imageButtonPicon7;
		if (pos == 7)
			return R.id.imageButtonPicon8;
		if (pos == 8)
			return R.id.imageButtonPicon9;
		if (pos == 9)
			return R.id.imageButtonPicon10;
		if (pos == 10)
			return R.id.imageButtonPicon11;
		if (pos == 11)
			return R.id.imageButtonPicon12;
		if (pos == 12)
			return R.id.imageButtonPicon13;
		if (pos == 13)
			return R.id.imageButtonPicon14;
		if (pos == 14)
			return R.id.imageButtonPicon15;

		return 0;
	}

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

			// A configuration change redraws every instance of this provider; its action matches
			// none of the slot actions below, so pos stays -1.
			if (intent.getAction().equals("de.zenrotec.dreamepg.widget.streambuttons.CONFIGURATION_CHANGED")) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

				ComponentName thisWidget = new ComponentName(context.getPackageName(), StreamButtonsWidgetFullProvider.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
				onUpdate(context, appWidgetManager, appWidgetIds);
			}

			// The suffix of the slot action set in onUpdate is the slot index, so
			// "de.zenrotec.dreamepg.TOAST_STREAM_FULL3" gives 3.
			int pos = -1;

			if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL0")) {
				pos = 0;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL1")) {
				pos = 1;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL2")) {
				pos = 2;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL3")) {
				pos = 3;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL4")) {
				pos = 4;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL5")) {
				pos = 5;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL6")) {
				pos = 6;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL7")) {
				pos = 7;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL8")) {
				pos = 8;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL9")) {
				pos = 9;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL10")) {
				pos = 10;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL11")) {
				pos = 11;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL12")) {
				pos = 12;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL13")) {
				pos = 13;
			} else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_STREAM_FULL14")) {
				pos = 14;
			}

			String selectedBQ = null;

			if (pos >= 0) {
				// The bouquet travels as an extra on the button's intent; for any other action
				// selectedBQ stays null, and the lookup below still runs with null.
				selectedBQ = intent.getStringExtra("de.zenrotec.dreamepg.streambuttons.BQ");
				EpgController.log("Stream bq: " + selectedBQ, false, false, false);
			} else {
				EpgController.log("Stream unknown", false, false, false);
			}

			ArrayList<ServiceEntry> bouquetServices = EpgController.getOrCreateInstance(context).getBouquetServices(selectedBQ);

			// The size check skips a slot whose position is past the bouquet's current length, for
			// example when the bouquet has shrunk since the widget was drawn.
			if (pos >= 0 && bouquetServices != null && bouquetServices.size() > pos) {
				ServiceEntry s = bouquetServices.get(pos);

				EpgController.log("SVC: " + s.serviceName2, false, false, false);

				PreferencesManager.init(context);
				Intent i = new Intent(context, MainActivity.class);
				i.putExtra("de.zenrotec.dreamepg.widget.stream.ITEM_SVCREF", s.getReference());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The INTENTID extra gives each launch intent a distinct current-time value.
				i.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()));
				i.setAction("de.zenrotec.dreamepg.widget.STREAM_SERVICE");
				context.startActivity(i);
			}

			// AppWidgetProvider's own onReceive routes the standard widget actions to onUpdate,
			// onDeleted and the other callbacks.
			super.onReceive(context, intent);

		} catch (Exception e) {
		}
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int i = 0; i < appWidgetIds.length; i++) {

			int id = StreamButtonsWidgetConfigure.defaultId;
			// With no stored bouquet, null is passed on to getBouquetServices.
			String selectedBQ = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", 0).getString("stream_btn_bq" + appWidgetIds[i], null);

			if (selectedBQ == null) {
				selectedBQ = null;
			}

			// With no stored count, the default of 3 selects layout 1; a stored value that isn't a
			// number makes parseInt throw.
			int countInt = 3;
			String count = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", 0).getString("stream_btn_count" + appWidgetIds[i], null);

			if (count != null)
				countInt = Integer.parseInt(count);

			ArrayList<ServiceEntry> bouquetServices = EpgController.getOrCreateInstance(context).getBouquetServices(selectedBQ);

			int widgetResId = R.layout.widget_zap_layout_5;

			if (countInt == 12) {
				widgetResId = R.layout.widget_zap_layout_4;
			} else if (countInt == 9) {
				widgetResId = R.layout.widget_zap_layout_3;
			} else if (countInt == 6) {
				widgetResId = R.layout.widget_zap_layout_2;
			} else if (countInt == 3) {
				widgetResId = R.layout.widget_zap_layout_1;
			}

			RemoteViews rv = new RemoteViews(context.getPackageName(), widgetResId);

			if (bouquetServices != null) {
				int serviceCount = 0;
				for (ServiceEntry serviceEntry : bouquetServices) {
					// Services beyond the configured count get no button; with count 6 and a
					// bouquet of 20 services, only the first 6 are drawn.
					if (serviceCount >= countInt)
						break;

					int viewId = getPiconViewId(serviceCount);

					Intent intent = new Intent(context, StreamButtonsWidgetFullProvider.class);
					// The action suffix carries the slot index back to onReceive. PendingIntent
					// matching compares the action but not the extras, so each slot keeps its own
					// PendingIntent, and the widget id as request code keeps instances apart.
					intent.setAction("de.zenrotec.dreamepg.TOAST_STREAM_FULL" + serviceCount);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
					intent.putExtra("de.zenrotec.dreamepg.streambuttons.BQ", selectedBQ);

					// From Android 12 (API 31) a PendingIntent must state its mutability, so
					// FLAG_IMMUTABLE is added there.
					int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;

					rv.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, appWidgetIds[i], intent, pendingIntentFlags));
					// Pushes the partly filled views after each slot; the full state is pushed
					// again after the loop.
					appWidgetManager.updateAppWidget(appWidgetIds[i], rv);

					Bitmap picon = EpgController.getOrCreateInstance(context).getPicon(serviceEntry.getReference(), false);
					// The picon is used only when the "check_usepicons" preference is on (default
					// true) and a bitmap exists.
					if (PreferencesManager.init(context).getBoolean2("check_usepicons", true) && picon != null) {
						rv.setBitmap(viewId, "setImageBitmap", picon);
					} else {

						// Without a picon, draw the service name as the button image
						Typeface typeface = ResourcesCompat.getFont(context, R.font.opensans_semibold);
						picon = PiconAdapter.renderText(serviceEntry.serviceName2, context.getResources().getColor(android.R.color.white), typeface, 220, 138, 30);
						rv.setBitmap(viewId, "setImageBitmap", picon);

					}
					serviceCount++;
				}
				// Hides the remaining slots up to 15; with count 6 and only 4 services, slots 4 to
				// 14 are hidden.
				for (int j = serviceCount; j < 15; j++) {
					int viewId = getPiconViewId(j);
					rv.setViewVisibility(viewId, View.GONE);
				}
				// When bouquetServices is null, this widget gets no update in this pass.
				AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds[i], rv);

			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
