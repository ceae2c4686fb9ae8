/*
 * Any click on the dialog's buttons ends in onActionDone on the fragment stored at construction.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

import app.ContentFragment;

public final class RunActionClickListenerF implements DialogInterface.OnClickListener
{
	final private ContentFragment fragment;
	public RunActionClickListenerF(ContentFragment fragment)
	{
		this.fragment=fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		fragment.onActionDone();
	}
}
