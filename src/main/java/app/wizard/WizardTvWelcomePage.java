/*
 * Provides the welcome step of the Android TV setup wizard. It inflates the welcome layout and
 * puts the TV setup title into the standard title view. It also registers itself with the shared
 * EpgController as a property listener when it is created.
 */
package app.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import app.core.EpgController;

public class WizardTvWelcomePage extends WizardStepFragment implements PropertyChangeListener
{
	public static final int position = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EpgController epgController = EpgController.getOrCreateInstance(getActivityInstance());
		// Registered in onCreate, so the listener is added once for each fragment instance.
		epgController.addPropertyListener(this);
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.wizard_tv_00_welcome, container, false);

		TextView title = (TextView) view.findViewById(android.R.id.title);
		// The title text comes from getWizardResources rather than from the fragment's own
		// resources.
		title.setText(getWizardResources().getString(R.string.androidtv_setup));

		return view;
	}

	@Override
	public final int getLayoutResource()
	{
		return R.layout.wizard_tv_00_welcome;
	}

	@Override
	public final void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
}
