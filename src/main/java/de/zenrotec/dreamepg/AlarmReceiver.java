package de.zenrotec.dreamepg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.prefs.PreferencesManager;

import app.core.EpgController;

/**
 * Runs on the update alarm: outside legacy builds it switches to profile 0, then starts
 * BackgroundService for an automatic update unless Wi-Fi is required but absent.
 */
public class AlarmReceiver extends BroadcastReceiver
{

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		EpgController.getOrCreateInstance(context);

		EpgController.log("Alarmreceiver starting", false, false, false);
		PreferencesManager.init(context);
		// Read before the profile reset so the service gets the profile that was active before
		// this run.
		final String profileBefore = "" + PreferencesManager.init(context).activeProfileId;

		if (!EpgController.getOrCreateInstance(context).isLegacyBuild)
		{
			PreferencesManager.init(context).setActiveProfileId(0);
		}
		PreferencesManager.init(context).profileFlag = false;

		// This runs before the Wi-Fi check, so it happens even when the update is then ignored.
		EpgController.getOrCreateInstance(context).runAutoUpdate(context, true);
		boolean wifi = PreferencesManager.init(context).getBoolean2("check_only_wifi", false);

		if (wifi)
		{
			EpgController.getOrCreateInstance(context);
			boolean wifiConnected = true;
			try
			{
				NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getActiveNetworkInfo();
				// No active network, a non-Wi-Fi network or any error while checking all count as
				// not connected.
				if (activeNetworkInfo == null || activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)
				{
					wifiConnected = false;
				}
			}
			catch (Exception e)
			{
				EpgController.logException("Error in isWifiConnected", e);
				wifiConnected = false;
			}
			if (!wifiConnected)
			{
				EpgController.log("Ignoring update because WiFI is not connected.", false, false, false);
				return;
			}
		}

		try
		{
			EpgController.log("Starting service BackgroundService from AlarmReceiver", false, false, false);
			final Intent serviceIntent = new Intent(context, BackgroundService.class);
			serviceIntent.putExtra("AUTO_UPDATE", "true");
			serviceIntent.putExtra("PROFILE_BEFORE", profileBefore);

			// The reset is repeated here, and PROFILE_USED carries the value after it.
			if (!EpgController.getOrCreateInstance(context).isLegacyBuild)
			{
				PreferencesManager.init(context).setActiveProfileId(0);
			}
			PreferencesManager.init(context).profileFlag = false;

			EpgController.log("Active profile used: " + PreferencesManager.init(context).activeProfileId, false, false, false);
			serviceIntent.putExtra("PROFILE_USED", "" + PreferencesManager.init(context).activeProfileId);

			// stop service if still running
			context.stopService(new Intent(context, BackgroundService.class));

			EpgController.getOrCreateInstance(context).startServiceSafe(context, serviceIntent);

		}
		catch (Exception e)
		{
			EpgController.log("ERROR: Alarmreceiver " + e.getMessage(), false, false, false);
		}

	}
}
