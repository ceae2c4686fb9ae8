/*
 * Listens for a dialog being shown; it stores only the owner it is given, and the show event
 * itself triggers no action.
 */
package app.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class ShowListener implements DialogInterface.OnShowListener {
	public final DialogOwner owner;

	@SuppressWarnings("unused")
	public ShowListener(DialogOwner owner, AlertDialog dialog) {
		this.owner = owner;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		// Nothing to do when the dialog is shown.
	}
}
