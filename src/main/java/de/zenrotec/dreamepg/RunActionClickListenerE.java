/*
 * Dialog listener bound to one ContentFragment that reports every button click to it through
 * onActionDone.
 */
package de.zenrotec.dreamepg;

import android.content.DialogInterface;

import app.ContentFragment;

public final class RunActionClickListenerE implements DialogInterface.OnClickListener
{
	final private ContentFragment fragment;
	public RunActionClickListenerE(ContentFragment fragment)
	{
		this.fragment=fragment;
	}

	//执行方法
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		fragment.onActionDone();
	}
}
