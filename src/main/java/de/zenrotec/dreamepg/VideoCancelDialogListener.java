/*
 * Dialog button handler that cancels the dialog, which also triggers any OnCancelListener before
 * dismissal.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

public final class VideoCancelDialogListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
