/*
 * Lets the user choose one service for a single-stream widget and stores its id under "stream_svc"
 * plus the widget id, where StreamWidgetProvider reads it. Saving broadcasts a
 * configuration-changed action to that provider, pushes the bare stream layout and returns
 * RESULT_OK with the widget id. onCreate presets RESULT_CANCELED and finishes when no valid widget
 * id arrives.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;

import de.zenrotec.dreamepg.premium.R;

import app.prefs.PreferencesManager;

import app.adapters.ServiceSpinnerAdapter;

public class StreamWidgetConfigure extends Activity {
	public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	public Spinner streamSpinner;

	public ServiceSpinnerAdapter streamAdapter;

	public final View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {

			int widgetId = StreamWidgetConfigure.this.widgetId;

			final Context context = StreamWidgetConfigure.this;

			// The spinner position indexes the adapter's selectedIds list; a position past the end
			// of that list gives an empty string, which becomes "CURRENT" below.
			int position = streamSpinner.getSelectedItemPosition();
			String selectedService;
			if (streamAdapter.selectedIds.size() > position) {
				selectedService = (String) streamAdapter.selectedIds.get(position);
			} else {
				selectedService = "";
			}

			SharedPreferences prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamWidgetProvider", 0);
			SharedPreferences.Editor prefsEdit = prefs.edit();

			// "CURRENT" is stored in place of an empty or null id; the provider then leaves the
			// layout's default look and only wires the tap.
			if (selectedService == null || selectedService.length() == 0)
				selectedService = "CURRENT";

			prefsEdit.putString("stream_svc" + widgetId, selectedService);
			// commit writes synchronously, so the provider reads the new value when it handles the
			// broadcast.
			prefsEdit.commit();

			// The provider redraws every instance it owns on this action.
			Intent refreshIntent = new Intent(context, StreamWidgetProvider.class);
			refreshIntent.setAction("de.zenrotec.dreamepg.widget.stream.CONFIGURATION_CHANGED");
			refreshIntent.putExtra("id", widgetId);
			context.sendBroadcast(refreshIntent);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The bare layout stands until the provider's refresh fills in the picon and labels.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stream_layout);
			appWidgetManager.updateAppWidget(StreamWidgetConfigure.this.widgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, StreamWidgetConfigure.this.widgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	public static final int defaultId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		PreferencesManager.init(getBaseContext());

		setTitle(getResources().getString(R.string.widget_configure_stream_title));

		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_stream_configure);

		streamSpinner = (Spinner) findViewById(R.id.spinnerStreamSelection);

		streamAdapter = new ServiceSpinnerAdapter(null, this, this, android.R.layout.simple_spinner_item, null, true, true);
		streamSpinner.setAdapter(streamAdapter);

		View rootView = findViewById(R.id.buttonSave);
		rootView.setOnClickListener(saveClickListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, defaultId);

		// Without a valid id, finishing returns the canceled result set earlier.
		if (widgetId == defaultId) {
			finish();
		}

	}

}
