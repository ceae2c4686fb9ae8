/*
 * Single-key remote widget: each instance shows the label or icon of one key chosen in
 * RemoteWidgetConfigure and sends that key when tapped. onUpdate reads the key code stored under
 * "remote_key" plus the widget id, draws it, and attaches a TOAST_ACTION broadcast carrying the
 * code as an extra. onReceive turns that broadcast into a queued RemoteButtonAction, and redraws
 * all instances on CONFIGURATION_CHANGED. Both paths, and RemoteWidgetFullProvider, resolve codes
 * through one lazily created static key repository.
 */
package de.zenrotec.dreamepg.widget.remote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.premium.R;

import app.prefs.PreferencesManager;

import app.adapters.NameLookupSpinnerAdapter;

import app.model2.ChannelRef;

import app.tasks.TaskManager;
import app.tasks.RemoteButtonAction;

import app.core.EpgController;

public class RemoteWidgetProvider extends AppWidgetProvider {

	public static NameLookupSpinnerAdapter keyRepository = null;

	/**
	 * Built on first use with whichever context arrives first, then reused for the life of the
	 * process; the null check is not synchronized.
	 */
	public static NameLookupSpinnerAdapter getKeyRepository(Context context) {
		if (keyRepository == null)
			keyRepository = new NameLookupSpinnerAdapter(context);
		return keyRepository;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION")) {
				// Get the key from the intent.
				String itemId = intent.getStringExtra("de.zenrotec.dreamepg.widget.remote.ITEM_KEY");

				NameLookupSpinnerAdapter nameLookupSpinnerAdapter = RemoteWidgetProvider.getKeyRepository(context);
				// Codes 164 and 207, and 174 and 102, stand in for each other: if a stored "164"
				// is not in the repository, "207" is tried, and the reverse. At most one fallback
				// fires, since each needs channel still null and one specific stored code.
				ChannelRef channel = nameLookupSpinnerAdapter.findByPath(itemId);
				// fall back to the paired key if the stored one is not available
				if (channel == null && "164".equals(itemId))
					channel = nameLookupSpinnerAdapter.findByPath("207");
				if (channel == null && "174".equals(itemId))
					channel = nameLookupSpinnerAdapter.findByPath("102");
				if (channel == null && "207".equals(itemId))
					channel = nameLookupSpinnerAdapter.findByPath("164");
				if (channel == null && "102".equals(itemId))
					channel = nameLookupSpinnerAdapter.findByPath("174");
				PreferencesManager.init(context);
				// If neither the code nor its partner resolves, channel.title throws and the catch
				// drops the click without queuing anything.
				TaskManager.getInstance(context).addTask(new RemoteButtonAction("RC widget command " + channel.title, 2, channel, null));
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.widget.remote.CONFIGURATION_CHANGED")) {
				final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				// Every instance of this provider is redrawn, not only the one named in the
				// broadcast's extra.
				int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), RemoteWidgetProvider.class.getName()));
				onUpdate(context, widgetManager, appWidgetIds);
			}
			super.onReceive(context, intent);
		}
		catch (Exception e) {
		}
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < appWidgetIds.length; i++) {

			final int appWidgetId = appWidgetIds[i];

			// get keycode from preferences allocated to this widget
			final SharedPreferences prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.remote.RemoteWidgetProvider", 0);
			final String keyCodeStr = prefs.getString("remote_key" + appWidgetId, null);
			if (keyCodeStr == null) {
				// A widget with no stored key has not been configured yet and is left untouched.
				continue;
			}

			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_remote_layout);

			ChannelRef key = getKeyRepository(context).findByPath(keyCodeStr);

			// fall back to the paired key if the stored one is not available
			if (key == null && "164".equals(keyCodeStr))
				key = getKeyRepository(context).findByPath("207");
			if (key == null && "174".equals(keyCodeStr))
				key = getKeyRepository(context).findByPath("102");
			if (key == null && "207".equals(keyCodeStr))
				key = getKeyRepository(context).findByPath("164");
			if (key == null && "102".equals(keyCodeStr))
				key = getKeyRepository(context).findByPath("174");

			// When no key resolves, neither view's visibility is changed, but the click intent is
			// still attached with the stored code.
			if (key != null) {
				// flags selects the face: zero shows the title as text, and any other value is
				// used as a drawable resource id and decoded into the icon.
				if (key.flags == 0) {
					views.setTextViewText(R.id.remoteLabel, key.title);
					views.setViewVisibility(R.id.imageButtonRemoteIcon, View.GONE);
					views.setViewVisibility(R.id.remoteLabel, View.VISIBLE);
				}
				else {
					views.setViewVisibility(R.id.remoteLabel, View.GONE);

					Bitmap b = key.flags != 0 ? BitmapFactory.decodeResource(context.getResources(), key.flags) : null;
					views.setBitmap(R.id.imageButtonRemoteIcon, "setImageBitmap", b);
					views.setViewVisibility(R.id.imageButtonRemoteIcon, View.VISIBLE);
				}
			}

			// a click broadcasts the stored key code back to this provider
			Intent buttonIntent = new Intent(context, RemoteWidgetProvider.class);
			buttonIntent.setAction("de.zenrotec.dreamepg.TOAST_ACTION");
			buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			buttonIntent.putExtra("de.zenrotec.dreamepg.widget.remote.ITEM_KEY", keyCodeStr);
			// All instances share one action, so the widget id as request code keeps their intents
			// apart. FLAG_UPDATE_CURRENT makes a later update replace the stored ITEM_KEY extra
			// after the key is reconfigured. Android 12 and later also require the mutability
			// flag.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetIds[i], buttonIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.remoteWidget, pendingIntent);
			views.setOnClickPendingIntent(R.id.imageButtonRemoteIcon, pendingIntent);
			views.setOnClickPendingIntent(R.id.remoteLabel, pendingIntent);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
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
}
