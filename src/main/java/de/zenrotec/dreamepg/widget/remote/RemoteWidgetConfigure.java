/*
 * Configuration screen shown when a remote widget is placed. It lists the available remote keys in
 * a spinner. On save, it stores the chosen key's code under the widget's id in the preferences
 * file that RemoteWidgetProvider reads. It then broadcasts CONFIGURATION_CHANGED so the provider
 * redraws, and returns the widget id with RESULT_OK so the host keeps the widget; leaving any
 * other way keeps the RESULT_CANCELED set in onCreate.
 */
package de.zenrotec.dreamepg.widget.remote;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;

import de.zenrotec.dreamepg.premium.R;

import app.prefs.PreferencesManager;

import app.adapters.NameLookupSpinnerAdapter;

import app.model2.ChannelRef;

public class RemoteWidgetConfigure extends Activity
{
	public static final int DEFAULT_WIDGET_ID = 0;
	public NameLookupSpinnerAdapter remoteKeys;
	public Spinner remoteSelectionSpinner;
	public int widgetId = DEFAULT_WIDGET_ID;
	public final SaveClickListener saveListener = new SaveClickListener();

	/**
	 * Listener for save button
	 */
	private class SaveClickListener implements View.OnClickListener {

		@Override
		public final void onClick(final View v) {
			RemoteWidgetConfigure.this.saveClick();
		}
	}

	// collect data for remote widget
	private void saveClick() {
		// When the button is clicked, store the string locally
		final int widgetId = this.widgetId;
		final NameLookupSpinnerAdapter keys = this.remoteKeys;
		final int selectedServiceIndex = this.remoteSelectionSpinner.getSelectedItemPosition();
		// The spinner position indexes the adapter's key list directly, so the spinner must be
		// backed by remoteKeys as set in onCreate; the entry's path is the key code that gets
		// stored.
		final String keyCodeStr = ((ChannelRef) keys.serviceSource.keys.get(selectedServiceIndex)).path;
		final SharedPreferences.Editor editor = getSharedPreferences("de.zenrotec.dreamepg.widget.remote.RemoteWidgetProvider", 0).edit();
		// an empty selection is stored as "CURRENT"
		editor.putString("remote_key" + widgetId, keyCodeStr == null || keyCodeStr.length() == 0 ? "CURRENT" : keyCodeStr);
		// commit writes synchronously, so the value is saved before the broadcast below makes the
		// provider read it back in onUpdate.
		editor.commit();

		// broadcast configuration change
		final Intent intent = new Intent(RemoteWidgetConfigure.this, RemoteWidgetProvider.class);
		intent.setAction("de.zenrotec.dreamepg.widget.remote.CONFIGURATION_CHANGED");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
		sendBroadcast(intent);

		// update widget
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		final RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_remote_layout);
		// Only the bare layout is pushed here; the provider's onUpdate fills in the label or icon
		// and the click intent.
		widgetManager.updateAppWidget(this.widgetId, views);

		// create result
		final Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	public final void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		PreferencesManager.init(this.getBaseContext());

		setTitle(getResources().getString(R.string.widget_configure_remote_title));

		/*
		 * If the user presses the back button, cancel app widget.
		 */
		setResult(RESULT_CANCELED);
		this.setContentView(R.layout.widget_remote_configure);

		this.remoteSelectionSpinner = (Spinner) this.findViewById(R.id.spinnerRemoteselection);
		// POPULATE DATA
		this.remoteKeys = new NameLookupSpinnerAdapter(this);
		this.remoteSelectionSpinner.setAdapter(this.remoteKeys);
		this.findViewById(R.id.buttonSave).setOnClickListener(this.saveListener);

		// find the widget id from the intent
		Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// Without extras, widgetId stays DEFAULT_WIDGET_ID and the check below closes the
			// screen.
			this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// no widget id given: nothing to configure
		if (this.widgetId == DEFAULT_WIDGET_ID) {
			finish();
		}
	}

}
