/*
 * Dialog click listener that passes each click, whatever the button, to onActionDone on the
 * ContentFragment stored at construction.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

import app.ContentFragment;

public final class RunActionClickListenerI implements DialogInterface.OnClickListener
{
	private final ContentFragment fragment;
	public RunActionClickListenerI(final ContentFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		fragment.onActionDone();
	}
}
