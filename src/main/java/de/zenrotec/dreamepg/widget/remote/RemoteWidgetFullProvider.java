/*
 * Home-screen widget laid out as a full remote control. onUpdate binds each of its buttons to a
 * broadcast back to this provider whose action ends in that button's key code. onReceive maps the
 * action back to the code, resolves it to a ChannelRef through the key repository shared with
 * RemoteWidgetProvider, and queues a RemoteButtonAction with TaskManager. Nothing is stored per
 * widget; the key code travels only in the action string, so the strings built by
 * createPendingIntent and the ones compared in onReceive must stay in step.
 */
package de.zenrotec.dreamepg.widget.remote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import de.zenrotec.dreamepg.premium.R;

import app.prefs.PreferencesManager;

import app.adapters.NameLookupSpinnerAdapter;

import app.model2.ChannelRef;

import app.tasks.TaskManager;
import app.tasks.RemoteButtonAction;

import app.core.EpgController;

public class RemoteWidgetFullProvider extends AppWidgetProvider {

	/**
	 * Appending the key code to the action makes every button's intent distinct, since extras do
	 * not tell PendingIntents apart, and the widget id as request code keeps equal buttons on
	 * different widgets separate. For example, widget 7 with code "399" gives action
	 * TOAST_ACTION_FULL399 with request code 7. The parameter holds a single widget id despite its
	 * name.
	 */
	public static PendingIntent createPendingIntent(Context context, int appWidgetIds, String keyCode) {
		Intent intent = new Intent(context, RemoteWidgetFullProvider.class);
		intent.setAction("de.zenrotec.dreamepg.TOAST_ACTION_FULL" + keyCode);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
		return PendingIntent.getBroadcast(context, appWidgetIds, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	// Called when the BroadcastReceiver receives an Intent broadcast.
	// Maps the button action to its key code and sends that key as a
	// remote control command.
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Any exception, including the one thrown when the intent has no action, is swallowed by
		// the empty catch at the end.
		try {

			// Stays null for actions that are not button clicks, such as the system's widget
			// update broadcasts, which then only reach super.onReceive.
			String keyCode = null;

			// BUTTON LISTENER
			if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL398")) {
				keyCode = "398";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL399")) {
				keyCode = "399";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL400")) {
				keyCode = "400";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL401")) {
				keyCode = "401";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL165")) {
				keyCode = "165";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL128")) {
				keyCode = "128";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL163")) {
				keyCode = "163";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL164")) {
				keyCode = "164";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL207")) {
				keyCode = "207";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL139")) {
				keyCode = "139";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL103")) {
				keyCode = "103";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL358")) {
				keyCode = "358";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL105")) {
				keyCode = "105";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL106")) {
				keyCode = "106";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL352")) {
				keyCode = "352";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL393")) {
				keyCode = "393";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL108")) {
				keyCode = "108";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL174")) {
				keyCode = "174";
			}
			else if (intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ACTION_FULL102")) {
				keyCode = "102";
			}

			if (keyCode != null) {
				EpgController.log("Key: " + keyCode, false, false, false);

				NameLookupSpinnerAdapter nameLookupSpinnerAdapter = RemoteWidgetProvider.getKeyRepository(context);
				// The key code is looked up as a path; a code the repository does not contain
				// yields null, and the click is dropped without queuing a task.
				ChannelRef channel = nameLookupSpinnerAdapter.findByPath(keyCode);
				PreferencesManager.init(context);
				if (channel != null)
					TaskManager.getInstance(context).addTask(new RemoteButtonAction("RC widget command " + channel.title, 2, channel, null));
			}
			// Called for every action so the base class still dispatches onUpdate, onDeleted and
			// the other lifecycle callbacks.
			super.onReceive(context, intent);
		}
		catch (Exception e) {
		}
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < appWidgetIds.length; i++) {

			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_remote_full_layout);
			// each button broadcasts its key code back to this provider

			views.setOnClickPendingIntent(R.id.imageButtonRCGreen, createPendingIntent(context, appWidgetIds[i], "399"));
			// One PendingIntent per button; because they differ in their action suffix, all
			// buttons of one widget can share the widget id as request code without replacing each
			// other.
			views.setOnClickPendingIntent(R.id.imageButtonRCRed, createPendingIntent(context, appWidgetIds[i], "398"));
			views.setOnClickPendingIntent(R.id.imageButtonRCYellow, createPendingIntent(context, appWidgetIds[i], "400"));
			views.setOnClickPendingIntent(R.id.imageButtonRCBlue, createPendingIntent(context, appWidgetIds[i], "401"));
			views.setOnClickPendingIntent(R.id.imageButtonRCRewind, createPendingIntent(context, appWidgetIds[i], "165"));
			views.setOnClickPendingIntent(R.id.imageButtonRCPlay, createPendingIntent(context, appWidgetIds[i], "164"));
			views.setOnClickPendingIntent(R.id.imageButtonRCStop, createPendingIntent(context, appWidgetIds[i], "128"));
			views.setOnClickPendingIntent(R.id.imageButtonRCForw, createPendingIntent(context, appWidgetIds[i], "163"));
			views.setOnClickPendingIntent(R.id.imageButtonRCMenu, createPendingIntent(context, appWidgetIds[i], "139"));
			views.setOnClickPendingIntent(R.id.imageButtonRCTop, createPendingIntent(context, appWidgetIds[i], "103"));
			views.setOnClickPendingIntent(R.id.imageButtonRCInfo, createPendingIntent(context, appWidgetIds[i], "358"));
			views.setOnClickPendingIntent(R.id.imageButtonRCLeft, createPendingIntent(context, appWidgetIds[i], "105"));
			views.setOnClickPendingIntent(R.id.imageButtonRCOK, createPendingIntent(context, appWidgetIds[i], "352"));
			views.setOnClickPendingIntent(R.id.imageButtonRCRight, createPendingIntent(context, appWidgetIds[i], "106"));
			views.setOnClickPendingIntent(R.id.imageButtonRCVideo, createPendingIntent(context, appWidgetIds[i], "393"));
			views.setOnClickPendingIntent(R.id.imageButtonRCDown, createPendingIntent(context, appWidgetIds[i], "108"));
			views.setOnClickPendingIntent(R.id.imageButtonRCExit, createPendingIntent(context, appWidgetIds[i], "174"));

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * The remaining lifecycle callbacks only delegate to AppWidgetProvider; no per-widget state is
	 * kept here to clean up.
	 */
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
