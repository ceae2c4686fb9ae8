/*
 * Dialog click listener that closes its dialog, whichever button was pressed.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener
{
	public DismissDialogClickListener()
	{
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
