/*
 * Gives the widget's collection view a WidgetViewsFactory built from the application context and
 * the intent carrying the widget id.
 */
package de.zenrotec.dreamepg.widget.prime;

import android.content.Intent;
import android.widget.RemoteViewsService;

import views.WidgetViewsFactory;

public class PrimeWidgetService extends RemoteViewsService {
	@Override
	public final RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetViewsFactory(this.getApplicationContext(), intent);
	}

}
