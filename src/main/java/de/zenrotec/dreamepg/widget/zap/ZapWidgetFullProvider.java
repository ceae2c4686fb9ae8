/*
 * Drives the zap widget: it draws a grid of channel picons from the bouquet and picon count stored
 * per widget, and turns a tap on a picon into a zap command. onUpdate reads each widget's settings
 * from the preference file written by ZapWidgetConfigure and fetches the bouquet's services from
 * EpgController. It gives slot n a broadcast with action TOAST_ZAP_FULLn carrying the bouquet
 * name. onReceive maps that action back to n, reloads the same bouquet list and queues a ZapTask
 * for service n, so a tap reaches the intended channel only while the list order stays the same
 * between drawing and tapping.
 */
package de.zenrotec.dreamepg.widget.zap;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;

import app.prefs.PreferencesManager;

import app.adapters.PiconAdapter;

import app.tasks.TaskManager;
import app.tasks.ZapTask;

import app.core.EpgController;

import app.model2.ServiceEntry;

public class ZapWidgetFullProvider extends AppWidgetProvider {

	public ZapWidgetFullProvider() {

	}

	@Override
	public final void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public final void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public final void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	 @Override
	 public final void onReceive(Context context, Intent intent) {
		 // Any exception thrown while handling, including one from a null action, is caught and
		 // dropped, and the rest of the handling, super.onReceive included, is skipped.
		 try {
		    // Sent by ZapWidgetConfigure after saving; redraws every widget of this provider with
		    // the settings now stored.
		    if(intent.getAction().equals("de.zenrotec.dreamepg.widget.zap.CONFIGURATION_CHANGED")) {
		        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), ZapWidgetFullProvider.class.getName()));
		        this.onUpdate(context, appWidgetManager, appWidgetIds);
		    }
	
		    // find the picon position the intent was fired for
		    int position = -1;
		    // The suffix n of the action is the picon slot it was built for in onUpdate, so
		    // TOAST_ZAP_FULL4 gives position 4; any other action leaves -1 and nothing is zapped.
		    if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL0"))
		    	position = 0;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL1"))
		    	position = 1;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL2"))
		    	position = 2;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL3"))
		    	position = 3;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL4"))
		    	position = 4;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL5"))
		    	position = 5;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL6"))
		    	position = 6;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL7"))
		    	position = 7;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL8"))
		    	position = 8;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL9"))
		    	position = 9;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL10"))
		    	position = 10;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL11"))
		    	position = 11;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL12"))
		    	position = 12;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL13"))
		    	position = 13;
		    else if(intent.getAction().equals("de.zenrotec.dreamepg.TOAST_ZAP_FULL14"))
		    	position = 14;
		 
		    String bq = null;
		    
		    if (position >= 0)
		    {
		       	 // The bouquet name comes from the tap intent, where onUpdate put the widget's
		       	 // stored bouquet.
		       	 bq = intent.getStringExtra("de.zenrotec.dreamepg.zap.BQ");
		       	 EpgController.log("Zap bq: " + bq, false, false, false);
		    }
		    else
		    	 EpgController.log("Zap unknown", false, false, false);
		    
		    
		    ArrayList <ServiceEntry> services = EpgController.getOrCreateInstance(context).getBouquetServices(bq);
		    
		    // The size check stops a stale slot from indexing past a bouquet that has shrunk since
		    // the widget was drawn; a tap on slot 5 with a 5-service list is ignored.
		    if (position >= 0 && services != null && services.size() > position)
	    	{
		    	ServiceEntry service = services.get(position);
		    	EpgController.log("SVC: " + service.serviceName2, false, false, false);


		    	PreferencesManager.init(context);
		        // The zap runs as a task queued with TaskManager rather than inside this
		        // broadcast.
		        TaskManager.getInstance(context).addTask(new ZapTask("Zap widget command " + service.serviceName2, 2, service, true));
	    	}

		    // Passing the intent on lets the base class dispatch standard widget broadcasts, such
		    // as updates, to the overrides here.
		    super.onReceive(context, intent);
		 }
		 catch (Exception e)
		 {
			 
		 }
	 }


	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Each widget id is drawn independently from its own stored bouquet and count.
		for (int i = 0; i < appWidgetIds.length; i++) {
			String piconCountString = null;
			String bq = context.getSharedPreferences("de.zenrotec.dreamepg.widget.zap.ZapWidgetProvider", Context.MODE_PRIVATE).getString("zap_bq" + appWidgetIds[i], null);
			if (bq == null)
				bq = null;
			
			piconCountString = context.getSharedPreferences("de.zenrotec.dreamepg.widget.zap.ZapWidgetProvider", Context.MODE_PRIVATE).getString("zap_count" + appWidgetIds[i], null);
			// A widget without a stored count shows 3 picons; otherwise the count is parsed from
			// the string saved by the configure screen.
			int piconCount = 3;
			if (piconCountString != null)
				piconCount = Integer.parseInt(piconCountString);
			
			 ArrayList <ServiceEntry> services = EpgController.getOrCreateInstance(context).getBouquetServices(bq);	

			// Same count-to-layout mapping as ZapWidgetConfigure: 6 gives widget_zap_layout_2, and
			// any count other than 12, 9, 6 or 3 keeps widget_zap_layout_5.
			int layoutId = R.layout.widget_zap_layout_5;
			if (piconCount == 12)
				layoutId = R.layout.widget_zap_layout_4;
			else if (piconCount == 9)
				layoutId = R.layout.widget_zap_layout_3;
			else if (piconCount == 6)
				layoutId = R.layout.widget_zap_layout_2;
			else if (piconCount == 3)
				layoutId = R.layout.widget_zap_layout_1;
			
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
			
			// With no service list nothing is pushed for this widget, so it keeps what it showed
			// before.
			if (services != null)
			{
				int count = 0;
				for (ServiceEntry service: services)
				{
					// Only the first piconCount services get a slot, in list order.
					if (count >= piconCount)
						break;
					
					int viewId = getPiconViewId(count);
					
					Intent detailIntent = new Intent(context, ZapWidgetFullProvider.class);
					detailIntent.setAction("de.zenrotec.dreamepg.TOAST_ZAP_FULL" + count);
					detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
					detailIntent.putExtra("de.zenrotec.dreamepg.zap.BQ", bq);

					// All slots of one widget share the widget id as request code, so the distinct
					// action suffix is what keeps their PendingIntents apart. FLAG_UPDATE_CURRENT
					// replaces the extras of a matching existing one, and on Android 12 and later
					// a mutability flag must be given.
					PendingIntent detailPendingIntent = PendingIntent.getBroadcast(context, appWidgetIds[i], 
							detailIntent, 
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
					
					remoteViews.setOnClickPendingIntent(viewId, detailPendingIntent);
					
					// Pushes the views after each slot's click handler is set but before its
					// image; the push after the loop carries all images.
					appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
					Bitmap picon = EpgController.getOrCreateInstance(context).getPicon(service.getReference(), false);					
					PreferencesManager prefs = PreferencesManager.init(context);
					// Falls back to rendering the service name when picons are turned off in the
					// settings or none is found for the service reference.
					if (prefs.getBoolean2("check_usepicons", true) && picon != null)
					{
						remoteViews.setBitmap(viewId, "setImageBitmap", picon);
					}
					else
					{
						// Render the service name as text when no picon is used
						Typeface tb = ResourcesCompat.getFont( context, R.font.opensans_semibold);
						Bitmap iconBmp = PiconAdapter.renderText(service.serviceName2, context.getResources().getColor(android.R.color.white), tb, 220, 138, 30);
						remoteViews.setBitmap(viewId, "setImageBitmap", iconBmp);
					}
					
					count++;
				}
				
				// Slots after the last service, up to the 15 that getPiconViewId knows, are hidden
				// so unused buttons take no space; with 9 services, slots 9 to 14 are hidden.
				for (int j = count; j < 15; j ++)
					remoteViews.setViewVisibility(getPiconViewId(j), View.GONE);

					
				AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds[i], remoteViews);
			}
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Maps a zero-based slot index to its image button id, so slot 0 is imageButtonPicon1 and slot
	 * 14 is imageButtonPicon15; any other index returns 0.
	 */
	public static int getPiconViewId(int count)
	{
		if (count == 0)
			return R.id.imageButtonPicon1;
		else if (count == 1)
			return R.id.imageButtonPicon2;
		else if (count == 2)
			return R.id.imageButtonPicon3;
		else if (count == 3)
			return R.id.imageButtonPicon4;
		else if (count == 4)
			return R.id.imageButtonPicon5;
		else if (count == 5)
			return R.id.imageButtonPicon6;
		else if (count == 6)
			return R.id.imageButtonPicon7;
		else if (count == 7)
			return R.id.imageButtonPicon8;
		else if (count == 8)
			return R.id.imageButtonPicon9;
		else if (count == 9)
			return R.id.imageButtonPicon10;
		else if (count == 10)
			return R.id.imageButtonPicon11;
		else if (count == 11)
			return R.id.imageButtonPicon12;
		else if (count == 12)
			return R.id.imageButtonPicon13;
		else if (count == 13)
			return R.id.imageButtonPicon14;
		else if (count == 14)
			return R.id.imageButtonPicon15;
		return 0;
	}

}
