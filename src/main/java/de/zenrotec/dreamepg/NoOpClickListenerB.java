/*
 * Dialog button listener that ignores every click it receives.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

public final class NoOpClickListenerB implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
	}
}
