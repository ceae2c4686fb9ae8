/*
 * Applies the stored light or dark theme and installs CrashHandler as the default
 * uncaught-exception handler, both before the framework's onCreate. reportCrash logs a throwable's
 * stack trace, stores it under LAST_CRASH and ends the process.
 */
package de.zenrotec.dreamepg;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import de.zenrotec.dreamepg.premium.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import app.prefs.CrashHandler;
import app.prefs.PreferencesManager;

import app.core.EpgController;

public class DreamEPG extends MultiDexApplication
{

	public final void reportCrash(Throwable ex)
	{
		EpgController.logException("Application crash", ex);
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);

		EpgController.logException(result.toString(), ex);

		PreferencesManager.init(this.getApplicationContext()).putString("LAST_CRASH", result.toString());

		// The trace is stored first, because exit ends the process with status 1.
		System.exit(1);
	}

	@Override
	public final void onCreate()
	{

		String theme = "dark";
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

			boolean setupComplete = prefs.getBoolean("setup_complete", false);
			// Before setup completes, an empty theme_id is seeded with "light" through a
			// synchronous commit, so the read below sees it.
			if (!setupComplete)
			{
				theme = prefs.getString("theme_id", "");
				if (theme == null || theme.length() == 0)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("theme_id", "light");
					editor.commit();
				}
			}
			theme = prefs.getString("theme_id", "light");
		}
		catch (Exception e)
		{
		}

		// Any value other than "light" selects the dark theme, including the "dark" kept after a
		// preferences failure.
		if (theme != null && theme.equals("light"))
		{
			this.setTheme(R.style.Theme_ZenroTec_Material_Light);
		}
		else
		{
			this.setTheme(R.style.Theme_ZenroTec_Material_Dark);
		}

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		super.onCreate();
	}

}
