/*
 * Posts, cancels or skips a timer notification keyed by the timerid extra. A "sale" extra of
 * "true" ends handling at once, ids 2000 to 2004 only refresh timer alarms, and action "CANCEL"
 * removes that id's notification. Any other broadcast builds a notification with title,
 * description and optional end time, plus show and hide actions that open MainActivity. Each
 * branch that completes, other than sale, passes the id to updateTimerAlarms, and exceptions are
 * only logged.
 */
package de.zenrotec.dreamepg;

import app.database.EpgDatabaseHelper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import de.zenrotec.dreamepg.premium.R;

import java.util.Date;

import app.prefs.PreferencesManager;

import app.core.EpgController;

public class NotificationAlarmReceiver extends BroadcastReceiver
{

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// The controller and preferences are set up first, because the receiver may run in a
		// freshly started process.
		EpgController.getOrCreateInstance(context);

		EpgController.log("Notification alarm starting", false, false, false);
		PreferencesManager.init(context);

		try
		{
			// getExtras() returns null when the intent has no extras; the resulting
			// NullPointerException lands in the catch below and is only logged.
			if ("true".equals(intent.getExtras().getString("sale")))
			{
				return;
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A missing timerid extra reads as 0.
			String timerididstr = intent.getExtras().getInt("timerid") + "";
			EpgController.log("Notification alarm timerid " + timerididstr, false, false, false);
			int timerid = 0;
			if (timerididstr != null)
			{
				timerididstr = timerididstr.replace("ID:", "");
				timerid = Integer.parseInt(timerididstr);

				// Ids 2000 to 2004 post nothing; they only refresh the timer alarms.
				if (timerid >= 2000 && timerid < 2005)
				{
					EpgController.getOrCreateInstance(context).updateTimerAlarms(Integer.valueOf(timerididstr));
					return;
				}
			}

			if ("CANCEL".equals(intent.getExtras().getString("action")))
			{
				EpgController.log("Notification alarm CANCEL timerid " + timerididstr, false, false, false);
				// Cancel notification
				notificationManager.cancel(timerid);

				// Restart alarms
				EpgController.getOrCreateInstance(context).updateTimerAlarms(Integer.valueOf(timerididstr));
				return;
			}

			NotificationCompat.Builder builder;
			NotificationCompat.InboxStyle inboxStyle;

			Date d = null;
			if (intent.getExtras().getString("end") != null)
			{
				// An unparsable end value throws ParseException, caught below, so no notification
				// is posted.
				d = EpgDatabaseHelper.getTimestampFormat().parse(intent.getExtras().getString("end"));
			}

			builder = new NotificationCompat.Builder(context, "default");
			builder.setSmallIcon(R.drawable.ic_adjust_white_18dp);
			builder.setContentTitle(context.getString(R.string.timer_recording_progress));
			builder.setContentText(intent.getExtras().getString("title"));

			inboxStyle = new NotificationCompat.InboxStyle();

			inboxStyle.setBigContentTitle(context.getString(R.string.timer_recording_progress));
			inboxStyle.addLine(intent.getExtras().getString("title"));
			inboxStyle.addLine(intent.getExtras().getString("desc"));

			if (d != null)
			{
				inboxStyle.setSummaryText(context.getString(R.string.timer_until) + " " + EpgDatabaseHelper.getDateTimeWeekdayFormat().format(d));
			}

			builder.setStyle(inboxStyle);

			Intent resultIntent = new Intent(context, MainActivity.class);
			resultIntent.setAction("INTENT_TIMER");
			resultIntent.putExtra("INTENT_TIMER", true);
			resultIntent.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()));

			resultIntent.putExtra("timerid", intent.getExtras().getInt("timerid"));
			resultIntent.putExtra("title", intent.getExtras().getString("title"));
			resultIntent.putExtra("start", intent.getExtras().getString("start"));

			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (android.os.Build.VERSION.SDK_INT >= 31) {
				flags = flags | PendingIntent.FLAG_IMMUTABLE;
			}
			// Both actions use timerid as request code. Their different intent actions keep the
			// two PendingIntents distinct, and FLAG_UPDATE_CURRENT refreshes their extras when the
			// same timer fires again.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, timerid, resultIntent, flags);
			builder.addAction(R.drawable.ic_view_list_white_18dp, context.getString(R.string.sr_show), resultPendingIntent);

			builder.setContentIntent(resultPendingIntent);
			// The notification stays posted after a tap; the CANCEL branch above removes it by
			// timerid.
			builder.setAutoCancel(false);

			Intent resultIntentHide = new Intent(context, MainActivity.class);
			resultIntentHide.setAction("INTENT_TIMER_HIDE");
			resultIntentHide.putExtra("INTENT_TIMER_HIDE", true);
			resultIntentHide.putExtra("INTENTID", EpgDatabaseHelper.getTimestampFormat().format(new Date()) + "_HIDE");

			resultIntentHide.putExtra("timerid", intent.getExtras().getInt("timerid"));
			resultIntentHide.putExtra("title", intent.getExtras().getString("title"));
			resultIntentHide.putExtra("start", intent.getExtras().getString("start"));

			flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (android.os.Build.VERSION.SDK_INT >= 31) {
				flags = flags | PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent resultPendingIntentHide = PendingIntent.getActivity(context, timerid, resultIntentHide, flags);
			builder.addAction(R.drawable.ic_delete_white_18dp, context.getString(R.string.timer_hide), resultPendingIntentHide);

			EpgController.log("Building notification with ID " + timerididstr, false, false, false);
			// Using timerid as the notification id lets a later CANCEL for the same timer remove
			// exactly this notification.
			notificationManager.notify(timerid, builder.build());

			// Create cancel intent:
			if (d != null)
			{
				// Without an end time no cancel alarm is registered, so the notification stays
				// until cancelled some other way.
				EpgController.getOrCreateInstance(context).addCancelAlarm(timerid, d);
			}

			EpgController.getOrCreateInstance(context).updateTimerAlarms(Integer.valueOf(timerididstr));
		}
		catch (Exception e)
		{
			EpgController.log("Exception in NotificationAlarmReceiver: " + e.getMessage(), false, false, false);
		}

	}
}
