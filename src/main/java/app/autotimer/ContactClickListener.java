/*
 * Click handler whose mode picks the action. Mode 0 removes time span 1 from an
 * AutoTimerEditFragment. Any other mode treats the fragment as a DebugLogDialog and builds a
 * plain-text diagnostic report. The report contains screen size, device build fields, any stored
 * database upgrade error, the hardware settings, the installer package, backup and setup flags,
 * and the recent log text. It is queued as an ImportTask named "Contact" through the TaskManager.
 */
package app.autotimer;

import android.app.Fragment;
import android.os.Build;
import android.view.View;

import app.core.EpgController;
import app.dialogs.BaseDialogFragment;
import app.dialogs.DebugLogDialog;
import app.prefs.PreferencesManager;
import app.tasks.ImportTask;
import app.tasks.TaskManager;

public final class ContactClickListener implements android.view.View.OnClickListener
{

    public final int mode;
    public final android.app.Fragment fragment;

    @Override
	public final void onClick(View view)
    {
    	switch (mode) {
    	case 0:
    		((AutoTimerEditFragment)fragment).onTimeSpanRemoved(1);
    		return;
    	default:
	        // The cast throws ClassCastException unless the fragment is a DebugLogDialog; every
	        // value below is read through its resolved activity.
	        BaseDialogFragment debuglogdialog = (DebugLogDialog)fragment;
	        StringBuilder stringbuilder = new StringBuilder();
	        stringbuilder.append("Device info: Width: ").append(EpgController.getOrCreateInstance(debuglogdialog.resolveActivity()).getScreenWidth()).append(" Height:").append(EpgController.getOrCreateInstance(debuglogdialog.resolveActivity()).getScreenHeight());
	        stringbuilder.append(" Device info: ").append(Build.DEVICE).append(" - ").append(Build.MODEL).append(" - ").append(Build.PRODUCT).append(" - ").append(Build.MANUFACTURER).append(" - ").append(Build.BRAND);
	        // The upgrade error line appears only when a non-empty error string was stored.
	        if (PreferencesManager.getInstance().getString2("upgrade_error", "").length() > 0)
	        {
	        	stringbuilder.append("DB Upgrade: ").append(PreferencesManager.getInstance().getString2("upgrade_error", ""));
	        }
	        stringbuilder.append("Hardware setting: ").append(PreferencesManager.init(debuglogdialog.resolveActivity()).getIntForProfile(0, "settings_hardware")).append(" ").append(PreferencesManager.init(debuglogdialog.resolveActivity()).getString2("settings_hardware_sub", "")).append(" / ").append(PreferencesManager.init(debuglogdialog.resolveActivity()).getString2("hardware_device", "")).append("\n");
	        // A failure to read the installer package is ignored, so the report is still sent
	        // without that line's value.
	        try
	        {
		        String s = debuglogdialog.resolveActivity().getApplication().getPackageManager().getInstallerPackageName(debuglogdialog.resolveActivity().getApplication().getPackageName());
		        stringbuilder.append("Installed: ").append(s);
	        }
	        catch (Exception ep)
	        {
	        }	        
	        stringbuilder.append("\n");
	        boolean autoBackupFlag = PreferencesManager.init(debuglogdialog.resolveActivity()).getBoolean2("autoBackup", false);
	        boolean setupCompleteFlag = PreferencesManager.init(debuglogdialog.resolveActivity()).getBoolean2("setup_complete", false);
	        PreferencesManager.init(debuglogdialog.resolveActivity());
	        // noBackupPrefs is a static field, read right after an init call; the non-backup setup
	        // flag is added only when it is non-null.
	        boolean noBackupPrefsFlag = PreferencesManager.noBackupPrefs != null;
	        stringbuilder.append("Autobackup: ").append(autoBackupFlag).append(" Setup: ").append(setupCompleteFlag).append(" Prefs: ").append(noBackupPrefsFlag);
	        if (noBackupPrefsFlag)
	        {
	                stringbuilder.append(" Setup complete nonbackup: ");
	                PreferencesManager.init(debuglogdialog.resolveActivity());
	                stringbuilder.append(PreferencesManager.noBackupPrefs.getBoolean("setup_complete", false));
	        }	        
	        stringbuilder.append("\n");
	        stringbuilder.append("Last log entries:");
	        stringbuilder.append("\n");
	        stringbuilder.append(DebugLogDialog.readLogText());
	        // The report text goes into the task as one string, with a newline after each section.
	        TaskManager.getInstance(debuglogdialog.resolveActivity()).addTask(new ImportTask("Contact", 2, null, stringbuilder.toString(), debuglogdialog.resolveActivity(), null, false));    		
	        return;
    	}    	
	}

    public ContactClickListener(Fragment fragment, int i)
    {
    	mode = i;
        this.fragment = fragment;
    }
}
