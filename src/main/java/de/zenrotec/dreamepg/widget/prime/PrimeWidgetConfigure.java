/*
 * Configuration screen for the prime home-screen widget, with a bouquet spinner and a picon radio
 * button. On save it stores the choices in SharedPreferences named after PrimeWidgetProvider and
 * broadcasts CONFIGURATION_CHANGED to that provider. It then pushes a fresh layout to the widget
 * and returns RESULT_OK with the widget id. getSavedValue reads the same keys back. onCreate sets
 * widgetId and the views that the click handler later uses.
 */
package de.zenrotec.dreamepg.widget.prime;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.Spinner;

import de.zenrotec.dreamepg.premium.R;

import app.prefs.PreferencesManager;

import app.adapters.BouquetAdapter;

import app.core.EpgController;

import app.model2.ServiceBouquet;

public class PrimeWidgetConfigure extends Activity {

	/**
	 * Stays 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, when the intent has no extras,
	 * so onCreate then finishes.
	 */
	public int widgetId = 0;

	public Spinner bouquetSpinner;

	public RadioButton piconsRadio;

	public final SaveClickListener saveListener = new SaveClickListener();

	private final class SaveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				PrimeWidgetConfigure.this.bouquetSpinner = PrimeWidgetConfigure.this.findViewById(R.id.spinnerBouquetSelection);

				ServiceBouquet selectedService;

				// A spinner position past the end of the bouquet list falls back to the first
				// bouquet; with 3 bouquets and position 5, index 0 is used. An exception on lookup
				// falls back the same way. If the list is empty, get(0) throws to the outer catch,
				// nothing is saved, and the result stays canceled.
				if (PrimeWidgetConfigure.this.bouquetSpinner.getSelectedItemPosition() >= EpgController.getOrCreateInstance(getApplicationContext()).getBouquets().size())
					selectedService = EpgController.getOrCreateInstance(getApplicationContext()).getBouquets().get(0);
				else
					try {
						selectedService = EpgController.getOrCreateInstance(getApplicationContext()).getBouquets().get(PrimeWidgetConfigure.this.bouquetSpinner.getSelectedItemPosition());
					} catch (Exception e) {
						selectedService = EpgController.getOrCreateInstance(getApplicationContext()).getBouquets().get(0);
					}

				// Settings are committed before the broadcast asks the provider to rebuild every
				// widget.
				saveSettings(PrimeWidgetConfigure.this, PrimeWidgetConfigure.this.widgetId, selectedService, PrimeWidgetConfigure.this.piconsRadio.isChecked());
				final Intent i = new Intent(PrimeWidgetConfigure.this, PrimeWidgetProvider.class);
				i.setAction("de.zenrotec.dreamepg.widget.prime.CONFIGURATION_CHANGED");
				i.putExtra("id", PrimeWidgetConfigure.this.widgetId);
				sendBroadcast(i);

				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(PrimeWidgetConfigure.this);
				final RemoteViews views = new RemoteViews(getPackageName(),
						EpgController.getOrCreateInstance(PrimeWidgetConfigure.this).isDarkSkin() ? R.layout.widget_prime_layout_dark : R.layout.widget_prime_layout);
				// The layout pushed here depends on the dark-skin setting.
				appWidgetManager.updateAppWidget(PrimeWidgetConfigure.this.widgetId, views);

				final Intent resultValue = new Intent();
				resultValue.putExtra("appWidgetId", PrimeWidgetConfigure.this.widgetId);

				// Reached only when every step above succeeds; otherwise the RESULT_CANCELED set
				// in onCreate remains, and the activity finishes either way.
				setResult(RESULT_OK, resultValue);
			} catch (final Exception e) {
			}
			finish();
		}
	}

	/**
	 * Keys are "prime_" + key + widgetId, so key "bq" and widget 7 read "prime_bq7", matching
	 * saveSettings. "picon" returns a Boolean defaulting to true; any other key returns the stored
	 * String or null.
	 */
	public static Object getSavedValue(Context context, int widgetId, String key) {
		final SharedPreferences prefs = context.getSharedPreferences(PrimeWidgetProvider.class.getName(), Context.MODE_PRIVATE);

		if (key.equals("picon")) {
			boolean value = prefs.getBoolean("prime_" + key + widgetId, true);
			return value;
		} else {

			String value = prefs.getString("prime_" + key + widgetId, null);
			if (value != null)
				return value;
			else
				return null;
		}
	}

	public static void saveSettings(PrimeWidgetConfigure context, int widgetId, ServiceBouquet serviceBouquet, boolean picons) {
		final SharedPreferences prefs = context.getSharedPreferences(PrimeWidgetProvider.class.getName(), Context.MODE_PRIVATE);

		final SharedPreferences.Editor edit = prefs.edit();
		// commit writes synchronously, so the values are in place when this returns.
		edit.putString("prime_bq" + widgetId, serviceBouquet.title4);
		edit.putBoolean("prime_picon" + widgetId, picons);

		edit.commit();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EpgController.getOrCreateInstance(getBaseContext());
		PreferencesManager.init(getBaseContext());

		setTitle(getResources().getString(R.string.widget_configure_prime_title));
		// A canceled result, the default until save succeeds, tells the widget host not to add the
		// widget if the user backs out.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_prime_configure);

		this.piconsRadio = findViewById(R.id.radioButtonPicons);
		this.bouquetSpinner = findViewById(R.id.spinnerBouquetSelection);
		final BouquetAdapter bouquetAdapter = new BouquetAdapter(this.bouquetSpinner, this, android.R.layout.simple_spinner_item, false);
		this.bouquetSpinner.setAdapter(bouquetAdapter);

		findViewById(R.id.buttonSave).setOnClickListener(this.saveListener);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If this activity was started with an intent without an app widget ID,
		// finish with an error.
		if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();
	}
}
