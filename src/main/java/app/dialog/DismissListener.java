package app.dialog;

import android.content.DialogInterface;

/**
 * Keeps its owner reference; dismissing the dialog triggers no action.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
	@SuppressWarnings("unused")
	public final DialogOwner owner;

	public DismissListener(DialogOwner owner) {
		this.owner = owner;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Nothing to do when the dialog is dismissed.
	}
}
