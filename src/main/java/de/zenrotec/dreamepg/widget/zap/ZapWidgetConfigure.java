/*
 * Lets the user pick a bouquet and a picon count for a newly placed zap widget, then stores both
 * per widget id and returns the widget to the host. onCreate reads the widget id from the
 * launching intent and wires the Save button. The save listener writes the choices to the
 * preference file that ZapWidgetFullProvider reads, broadcasts a configuration change so the
 * provider redraws, pushes an initial layout and reports RESULT_OK.
 */
package de.zenrotec.dreamepg.widget.zap;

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

public class ZapWidgetConfigure extends Activity {
	public int widgetId =0;
	public BouquetAdapter bouquetAdapter;
	public Spinner bouquetSpinner;
	public Spinner piconCountSpinner;
	public static final int DEFAULT_ID = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferencesManager.init(this.getBaseContext());

		setTitle(getResources().getString(R.string.widget_configure_zap_title));
		// Set before anything else so that leaving the screen without saving reports cancellation
		// and the host drops the widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_zap_configure);
		bouquetSpinner=(Spinner)findViewById(R.id.spinnerBouquetSelection);
		piconCountSpinner=(Spinner)findViewById(R.id.spinnerPiconCount);

		bouquetAdapter = new BouquetAdapter(bouquetSpinner, this, android.R.layout.simple_spinner_item, false);
		bouquetSpinner.setAdapter(bouquetAdapter);
		findViewById(R.id.buttonSave).setOnClickListener(saveListener);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			widgetId=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

		// Without a valid id there is no widget to configure, so the activity ends.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();	
		// Preselects the third entry of the picon count list as the default.
		piconCountSpinner.setSelection(2);

	}

	public final View.OnClickListener saveListener=new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			   int appWidgetId = widgetId;
			   
			   String bq = bouquetAdapter.getItem(bouquetSpinner.getSelectedItemPosition());
			   String piconCount = (String)piconCountSpinner.getSelectedItem();
			   
			   Context context = ZapWidgetConfigure.this;
			   // Same file name and key scheme as ZapWidgetFullProvider.onUpdate reads, so widget
			   // 42 stores under "zap_bq42" and "zap_count42".
			   SharedPreferences prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.zap.ZapWidgetProvider", Context.MODE_PRIVATE);
			   SharedPreferences.Editor prefsEditor = prefs.edit();
			   
			   prefsEditor.putString("zap_bq" + appWidgetId, bq);
			   prefsEditor.putString("zap_count" + appWidgetId, piconCount);
			   // commit() writes synchronously, so the values are stored before the broadcast
			   // below makes the provider read them.
			   prefsEditor.commit();   
			   
			   Intent intent = new Intent(context, ZapWidgetFullProvider.class);
			   intent.setAction("de.zenrotec.dreamepg.widget.zap.CONFIGURATION_CHANGED");
			   intent.putExtra("id", widgetId);
			   // The provider answers this action by running onUpdate for every one of its
			   // widgets, not only this one.
			   context.sendBroadcast(intent);
			   
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

				int layout = R.layout.widget_zap_layout_5;
				// Chooses the layout from the count string: "9" gives widget_zap_layout_3, and any
				// value other than "12", "9", "6" or "3" keeps widget_zap_layout_5.
				if ("12".equals(piconCountSpinner.getSelectedItem()))
					layout = R.layout.widget_zap_layout_4;
				else if ("9".equals(piconCountSpinner.getSelectedItem()))
					layout = R.layout.widget_zap_layout_3;
				else if ("6".equals(piconCountSpinner.getSelectedItem()))
					layout = R.layout.widget_zap_layout_2;
				else if ("3".equals(piconCountSpinner.getSelectedItem()))
					layout = R.layout.widget_zap_layout_1;
				
				RemoteViews widgetView = new RemoteViews(context.getPackageName(), layout);
				// Pushes the bare layout without images or click handlers; the provider's update
				// fills these in.
				appWidgetManager.updateAppWidget(widgetId, widgetView);
			   
			   Intent resultValue = new Intent();
			   resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			   setResult(RESULT_OK, resultValue);
			   
			   finish();
		}
	};

}
