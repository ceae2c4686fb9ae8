/*
 * Shows an alert explaining a failed connection when the dialog button it listens on is clicked.
 * The stored message fills the body and the stored success flag goes into a support report. The
 * alert offers three buttons: close, help and send to support. Help opens a setup help link in the
 * browser. Send to support mails the result flag, device version, message, model and log text.
 */
package app.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.core.DreamEpgConnection;
import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

public final class RemoteKey implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Context context = owner.context;

		EpgController.getOrCreateInstance(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
		// The title joins the localized failure text with a " Details:" suffix, while the body is
		// this listener's own message field rather than the local variable.
		String message = context.getString(R.string.connection_failed_msg) + " Details:";
		builder.setTitle(message);
		builder.setMessage(this.message);
		builder.setPositiveButton(R.string.close, null);
		builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog,  int which) {
				String link = owner.context
						.getString(R.string.help_link_setup);
				EpgController.getOrCreateInstance(owner.context);
				// While the static alarmsSuspended flag is set, the player setup help link
				// replaces the default one.
				if (EpgController.alarmsSuspended)
					link = owner.context.getString(R.string.help_link_setup_player);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(link));
				owner.context.startActivity(browserIntent);
			}

		});
		builder.setNegativeButton(R.string.send_to_support, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog,  int which) {
				// Stays null when the owner's context is not an Activity, and is passed on as null
				// in that case.
				Activity theContext = null;
				if (owner.context instanceof Activity)
					theContext = (Activity) owner.context;
				EpgController.getOrCreateInstance(owner.context);
				// Body lines are separated by (char) 10, a newline, between the version, message,
				// model and log text.
				EpgController.contactSupportEmail(theContext, "Connection", "\nResult: " + success + " \nDevice Error: "
						+ DreamEpgConnection.getInstance().boxVersion + (char) 10 + RemoteKey.this.message + (char) 10 + DreamEpgConnection.getInstance().model + (char) 10
						+ EpgController.getLogText());

			}
		});
		Dialog errorDialog = builder.create();
		// Showing can throw, for example when the context can no longer host a window; the error
		// is swallowed so the click does not crash.
		try {
			errorDialog.show();
		} catch (Exception e) {
			// ignore if the dialog cannot be shown
		}

	}

	public RemoteKey(final AutoProfileSwitch owner, String message, boolean success) {
		this.owner = owner;
		this.message = message;
		this.success = success;
	}

	public final AutoProfileSwitch owner;
	public final String message;
	public final boolean success;
}
