/*
 * Opens the detailed FTP connection-error dialog from the Details button of the failure dialog
 * that FtpWizardFragment's connection task shows. The dialog shows the connection status message
 * and offers three buttons: Close, Help, which opens the setup help page in a browser, and Send to
 * support, which e-mails a short report with the status and the controller log. The current
 * activity is fetched from WizardStepFragment at each click.
 */
package app.wizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import de.zenrotec.dreamepg.premium.R;

public final class FtpErrorDetailsListener implements DialogInterface.OnClickListener {
	public final FtpWizardFragment owner;

	public FtpErrorDetailsListener(FtpWizardFragment ftpWizardFragment) {
		this.owner = ftpWizardFragment;
	}


	public void onClick(DialogInterface dialog, int which) {
		AppCompatActivity mainContext = WizardStepFragment.getCurrentActivity();
		owner.getClass();
		EpgController.getOrCreateInstance(WizardStepFragment.getCurrentActivity());

		AlertDialog.Builder adb = new AlertDialog.Builder(mainContext, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
		owner.getClass();
        adb.setTitle(WizardStepFragment.getCurrentActivity().getString(R.string.connection_failed_msg) + " Details:");
		adb.setMessage(DreamEpgConnection.getInstance().getStatusMessage());
		adb.setPositiveButton(R.string.close, null);

		adb.setNeutralButton(R.string.help, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)  {

				// When isPlayerLaunchTVFirst is true, the player setup link replaces the default
				// help link.
				String href = WizardStepFragment.getCurrentActivity().getString(R.string.help_link_setup);
				if (EpgController.getInstance().isPlayerLaunchTVFirst())
					href = WizardStepFragment.getCurrentActivity().getString(R.string.help_link_setup_player);

				Uri uri = Uri.parse(href);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				owner.getClass();
				WizardStepFragment.getCurrentActivity().startActivity(intent);

			}
		});

		adb.setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)  {
				EpgController cwc = EpgController.getOrCreateInstance(WizardStepFragment.getCurrentActivity());

				// Report example: "FTP: <status>\n<log text>". Unlike the bouquet report, it
				// carries no box version or counts.
				String clipBoard = "FTP: " + DreamEpgConnection.getInstance().getStatusMessage() + "\n" + EpgController.getLogText();

				cwc.contactSupportEmail(WizardStepFragment.getWizardActivity(), "Connection", clipBoard);

			}
		});

		AlertDialog dialog2 = adb.create();
		// An exception from show() is ignored, leaving the user with no dialog.
		try {
			dialog2.show();
		} catch (Exception e) {

		}
	}
}
