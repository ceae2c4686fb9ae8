/*
 * Lets the user pick a bouquet and a button count for one stream-buttons widget, then stores both
 * in shared preferences under keys that end with the widget id. Saving broadcasts a
 * configuration-changed action to StreamButtonsWidgetFullProvider so it redraws. It then pushes an
 * empty layout that matches the count and returns RESULT_OK with the widget id. onCreate sets
 * RESULT_CANCELED first, so leaving without saving cancels the placement, and it finishes at once
 * when no widget id arrives.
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

import app.adapters.BouquetAdapter;

public class StreamButtonsWidgetConfigure extends Activity {
	/**
	 * Host widget id, read from the launching intent in onCreate; it stays INVALID_APPWIDGET_ID
	 * until then and becomes the suffix of both preference keys.
	 */
	public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	public Spinner bouquetSpinner, piconCountSpinner;

	public BouquetAdapter bouquetAdapter;

	public final View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {

			int widgetId = StreamButtonsWidgetConfigure.this.widgetId;

			final Context context = StreamButtonsWidgetConfigure.this;

			String selectedBQ = bouquetAdapter.getItem(bouquetSpinner.getSelectedItemPosition());
			// The count spinner holds strings such as "9", which are stored unchanged and later
			// parsed with Integer.parseInt by the provider.
			String selectedPC = (String) piconCountSpinner.getSelectedItem();

			// The same file name and key prefixes are read in
			// StreamButtonsWidgetFullProvider.onUpdate; for widget id 42 the keys are
			// "stream_btn_bq42" and "stream_btn_count42".
			SharedPreferences prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", 0);
			SharedPreferences.Editor prefsEdit = prefs.edit();

			prefsEdit.putString("stream_btn_bq" + widgetId, selectedBQ);
			prefsEdit.putString("stream_btn_count" + widgetId, selectedPC);
			// commit writes synchronously, so the values are stored before the broadcast below
			// makes the provider read them again.
			prefsEdit.commit();

			// The provider answers this action by redrawing every instance it owns, not only this
			// id.
			Intent refreshIntent = new Intent(context, StreamButtonsWidgetFullProvider.class);
			refreshIntent.setAction("de.zenrotec.dreamepg.widget.streambuttons.CONFIGURATION_CHANGED");
			refreshIntent.putExtra("id", widgetId);
			context.sendBroadcast(refreshIntent);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			// Same count-to-layout mapping as the provider's onUpdate; any value other than 12, 9,
			// 6 or 3 falls through to layout 5.
			int widgetResId = R.layout.widget_zap_layout_5;

			if ("12".equals(piconCountSpinner.getSelectedItem())) {
				widgetResId = R.layout.widget_zap_layout_4;
			} else if ("9".equals(piconCountSpinner.getSelectedItem())) {
				widgetResId = R.layout.widget_zap_layout_3;
			} else if ("6".equals(piconCountSpinner.getSelectedItem())) {
				widgetResId = R.layout.widget_zap_layout_2;
			} else if ("3".equals(piconCountSpinner.getSelectedItem())) {
				widgetResId = R.layout.widget_zap_layout_1;
			}

			RemoteViews views = new RemoteViews(context.getPackageName(), widgetResId);
			appWidgetManager.updateAppWidget(StreamButtonsWidgetConfigure.this.widgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, StreamButtonsWidgetConfigure.this.widgetId);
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

		// Set before anything else, so a back press or an early finish tells the host to drop the
		// widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_stream_buttons_configure);

		bouquetSpinner = (Spinner) findViewById(R.id.spinnerBouquetSelection);
		piconCountSpinner = (Spinner) findViewById(R.id.spinnerPiconCount);

		bouquetAdapter = new BouquetAdapter(bouquetSpinner, this, android.R.layout.simple_spinner_item, false);
		bouquetSpinner.setAdapter(bouquetAdapter);

		View rootView = findViewById(R.id.buttonSave);
		rootView.setOnClickListener(saveClickListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, defaultId);

		// Without a valid id there is nothing to configure, and finishing returns the canceled
		// result set above.
		if (widgetId == defaultId) {
			finish();
		}

		// Preselects the entry at index 2 of the count spinner as the default.
		piconCountSpinner.setSelection(2);
	}

}
