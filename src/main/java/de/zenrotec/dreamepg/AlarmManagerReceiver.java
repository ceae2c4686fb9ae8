/*
 * Keeps the data-update alarm to AlarmReceiver and a daily widget refresh scheduled, and
 * reschedules them after boot, clock changes and time zone changes. update_time gives the hour and
 * minute, update_interval the number of extra days between runs, and check_dataupdate turns the
 * update alarm on. After boot, checkLastUpdate compares last_autoupdate with the next_autoupdate
 * value that setupAlarm stored. If a run looks missed or failed, it sets a one-minute retry in
 * place of the normal schedule.
 */
package de.zenrotec.dreamepg;

import app.database.EpgDatabaseHelper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.apache.commons.lang3.time.DateUtils;

import de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import app.prefs.AutoProfileSwitch;
import app.prefs.PreferencesManager;

import app.core.EpgController;

public class AlarmManagerReceiver extends BroadcastReceiver
{

	/**
	 * Checks if the last update was successful and tries again if it was not
	 */
	public static boolean checkLastUpdate(Context context)
	{
		// When check_resumeupdate is off, nothing is checked and the method returns true, so the
		// caller schedules normally.
		if (PreferencesManager.init(context).getBoolean2("check_resumeupdate", true))
		{
			boolean updateFailed = PreferencesManager.init(context).getBoolean2("lastUpdateFailed", false);

			// The stored failure flag is cleared as soon as it is read, so later calls do not see
			// it unless it is set again.
			PreferencesManager.init(context).putBoolean("lastUpdateFailed", false);

			String lastUpdate = PreferencesManager.init(context).getString2("last_autoupdate", null);
			String nextUpdate = PreferencesManager.init(context).getString2("next_autoupdate", null);
			EpgController.log("Last update: " + lastUpdate + " Next update: " + nextUpdate, false, false, false);

			// The timestamps are compared only when no failure is recorded and both are non-empty;
			// otherwise the recorded flag alone decides.
			if (!updateFailed && nextUpdate != null && nextUpdate.length() > 0 && lastUpdate != null && lastUpdate.length() > 0)
			{
				try
				{
					// If either timestamp fails to parse, the remaining checks are skipped and
					// updateFailed stays false.
					Date dNextUpdate = EpgDatabaseHelper.getTimestampFormat().parse(nextUpdate);
					Date dLastUpdate = EpgDatabaseHelper.getTimestampFormat().parse(lastUpdate);
					Date dCurrentDate = new Date();

					// A planned run that is already in the past never happened. Example: last run
					// on day D at 03:00, next on day D+1 at 03:00, and now is D+1 at 09:00.
					if (dLastUpdate.before(dNextUpdate))
					{
						if (dNextUpdate.before(dCurrentDate))
						{
							updateFailed = true;
							EpgController.log("Skipped update. Retrying.", false, false, false);
						}
					}

					// The oldest acceptable last run is next_autoupdate minus interval+1 days,
					// with hour, minute and milliseconds zeroed. Example: interval "1" and next on
					// day D at 03:00 give D-2 at 00:00, so a last run on D-3 is too old.
					Calendar allowedLastUpdate = Calendar.getInstance();
					// An empty or non-numeric update_interval throws NumberFormatException, which
					// the ParseException catch does not handle.
					int updateInterval = Integer.parseInt(PreferencesManager.init(context).getString2("update_interval", "0"));
					updateInterval++;

					allowedLastUpdate.setTime(dNextUpdate);
					allowedLastUpdate.add(Calendar.DAY_OF_YEAR, updateInterval * -1);

					allowedLastUpdate.set(Calendar.MILLISECOND, 0);
					allowedLastUpdate.set(Calendar.HOUR_OF_DAY, 0);
					allowedLastUpdate.set(Calendar.MINUTE, 0);

					if (dLastUpdate.getTime() < allowedLastUpdate.getTimeInMillis())
					{
						updateFailed = true;
						EpgController.log("Last update too old. Retrying.", false, false, false);
					}
				}
				catch (ParseException e)
				{
				}
			}

			if (updateFailed)
			{
				EpgController.log("Last update failed. Trying again", false, false, false);

				// Update failed, trying again in minute
				Calendar retry = Calendar.getInstance();
				// setupAlarm keeps only the hour and minute of this time, so a check at 10:15:30
				// sets a retry for 10:16:00 today.
				retry.add(Calendar.MINUTE, 1);

				PreferencesManager.init(context).putBoolean("resumedUpdate", true);
				// Request code 124 keeps the retry apart from the regular alarm under 123, so
				// cancelling one leaves the other. The retry is set only when check_dataupdate is
				// true.
				AlarmManagerReceiver.setupAlarm(context, PreferencesManager.init(context).getBoolean2("check_dataupdate", false), PreferencesManager.init(context).getString2("update_interval", "0"),
						retry.getTimeInMillis(), false, 124);
				// false tells onReceive to skip scheduleFromPreferences, which would overwrite
				// next_autoupdate with the regular slot.
				return false;
			}
		}

		return true;
	}

	public static void scheduleFromPreferences(Context context)
	{
		// update_time holds epoch milliseconds, and only its local hour and minute are used.
		long timeslot = PreferencesManager.init(context).getLong2("update_time", 0);
		AlarmManagerReceiver.scheduleAlarm(context, PreferencesManager.init(context).getBoolean2("check_dataupdate", false), PreferencesManager.init(context).getString2("update_interval", "0"), timeslot, false);
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			EpgController.log("Alarm: AlarmManagerReceiver: Received boot complete event", false, false, false);

			AutoProfileSwitch.getInstance(context);

			if (checkLastUpdate(context))
			{
				scheduleFromPreferences(context);
			}

			// Restart timer service
			EpgController.getOrCreateInstance(context).updateTimerAlarms(null);
		}
		else if (Intent.ACTION_TIME_CHANGED.equals(action))
		{
			EpgController.log("Alarm: AlarmManagerReceiver: Received time change event", false, false, false);
			// The alarms are set at absolute times built from the local hour and minute, so clock
			// and time zone changes require recomputing them.
			scheduleFromPreferences(context);
		}
		else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action))
		{
			EpgController.log("AlarmManagerReceiver: Received timezone change event", false, false, false);
			scheduleFromPreferences(context);
		}

	}

	public static void scheduleAlarm(Context context, boolean updateCheck, String updateInterval, long timeslot, boolean resuming)
	{
		AlarmManagerReceiver.setupAlarm(context, updateCheck, updateInterval, timeslot, resuming, 123);
	}

	/**
	 * Cancels any alarm under requestCode. Then, when updateCheck is true and updateInterval is
	 * non-empty, it sets the next slot and stores it as next_autoupdate. The widget alarm and the
	 * controller task are refreshed in every call.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setupAlarm(Context context, boolean updateCheck, String updateInterval, long timeslot, boolean resuming, int requestCode)
	{
		EpgController.log("Alarm: setupAlarm: Time: " + timeslot + " Enabled: " + updateCheck + " Interval: " + updateInterval, false, false, false);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent defineIntent = null;
		defineIntent = new Intent(context, AlarmReceiver.class);

		int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (android.os.Build.VERSION.SDK_INT >= 31) {
			intentFlags = intentFlags | PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent recurringIntent = PendingIntent.getBroadcast(context, requestCode, defineIntent, intentFlags);

		try
		{
			// Cancelling first means a disabled updateCheck leaves no update alarm under this
			// code, and a new time replaces the old one.
			alarmManager.cancel(recurringIntent);
		}
		catch (Exception e1)
		{
		}

		if (updateCheck)
		{
			Calendar updateTime = Calendar.getInstance();
			updateTime.setTimeInMillis(timeslot);

			if (updateInterval.length() > 0)
			{
				Calendar current = Calendar.getInstance();
				int updateIntervalInt = Integer.parseInt(updateInterval);
				updateIntervalInt++;

				Calendar lastUpdate = Calendar.getInstance();
				Calendar timeslotCalendar = Calendar.getInstance();

				// Today a update
				timeslotCalendar.set(Calendar.HOUR_OF_DAY, updateTime.get(Calendar.HOUR_OF_DAY));
				timeslotCalendar.set(Calendar.MINUTE, updateTime.get(Calendar.MINUTE));
				timeslotCalendar.set(Calendar.SECOND, 0);

				String lastUpdateString = PreferencesManager.init(context).getString2("last_autoupdate", "");

				if (lastUpdateString != null && lastUpdateString.length() > 0)
				{
					try
					{
						lastUpdate.setTime(DateUtils.parseDate(lastUpdateString, EpgDatabaseHelper.getTimestampFormat().getPattern()));
						// When resuming and last_autoupdate parses, the slot first moves
						// interval+1 days ahead. Example: interval "0" and 03:00 give tomorrow
						// 03:00, which is already future, so the check below adds nothing.
						if (resuming)
						{
							timeslotCalendar.add(Calendar.DATE, updateIntervalInt);
						}
					}
					catch (ParseException e)
					{
					}
				}

				// An equal time counts as passed. Example: at 10:00 with slot 03:00 and interval
				// "1", the alarm goes to 03:00 two days later; at 02:00 it stays today.
				if (!timeslotCalendar.after(current))
				{
					// The time has passed, next update is the set interval after today
					timeslotCalendar.add(Calendar.DATE, updateIntervalInt);
				}

				Intent defineIntent2 = null;
				defineIntent2 = new Intent(context, AlarmReceiver.class);

				int intentFlags2 = PendingIntent.FLAG_UPDATE_CURRENT;
				if (android.os.Build.VERSION.SDK_INT >= 31) {
					intentFlags2 = intentFlags2 | PendingIntent.FLAG_IMMUTABLE;
				}
				PendingIntent recurringIntent2 = PendingIntent.getBroadcast(context, requestCode, defineIntent2, intentFlags2);

				EpgController.log("Alarm: Setting up data update alarm to: " + EpgDatabaseHelper.getTimestampFormat().format(timeslotCalendar.getTime()) + ": Receiver: " + AlarmReceiver.class, false, false, false);
				EpgController.setAlarm(alarmManager, timeslotCalendar.getTime(), recurringIntent2);

				// Save next update
				PreferencesManager.init(context).putString("next_autoupdate", EpgDatabaseHelper.getTimestampFormat().format(timeslotCalendar.getTime()));
			}
		}

		// UPDATE WIDGET daily at 0:10 am:
		Intent intent = new Intent(context, PrimeWidgetProvider.class);
		intent.setAction("de.zenrotec.dreamepg.widget.prime.REFRESH_WIDGETS");
		intentFlags = 0;
		if (android.os.Build.VERSION.SDK_INT >= 31) {
			intentFlags = PendingIntent.FLAG_IMMUTABLE;
		}
		// Request code 0 with the same intent returns the existing PendingIntent, and setRepeating
		// with it replaces the earlier widget alarm, so there is still one daily refresh.
		PendingIntent alarmIntentAppWidget = PendingIntent.getBroadcast(context, 0, intent, intentFlags);

		Calendar timeslotCalendarWidget = Calendar.getInstance();
		timeslotCalendarWidget.add(Calendar.DATE, 1);

		// Seconds and milliseconds stay from the current time: a call at 14:22:05 starts tomorrow
		// at 00:10:05.
		timeslotCalendarWidget.set(Calendar.HOUR_OF_DAY, 0);
		timeslotCalendarWidget.set(Calendar.MINUTE, 10);

		// RTC_WAKEUP wakes the device; from API 19 on, repeating alarms are inexact.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeslotCalendarWidget.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntentAppWidget);

		// Setup timer as well
		EpgController.getOrCreateInstance(context).runTask(timeslot, "SET_ALARM");
	}

}
