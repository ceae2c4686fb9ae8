/*
 * Dialog click listener that calls onActionDone on the ContentFragment given at construction, for
 * any button.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

import app.ContentFragment;

public final class RunActionClickListenerA implements DialogInterface.OnClickListener
{
	final private ContentFragment fragment;
	public RunActionClickListenerA(ContentFragment fragment)
	{
		this.fragment = fragment;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		fragment.onActionDone();
	}
}
