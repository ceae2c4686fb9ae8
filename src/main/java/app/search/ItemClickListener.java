/*
 * Forwards a tap on a row to the adapter's toggleSelection for the event captured at bind time,
 * ignoring the returned value.
 */
package app.search;

import android.view.View;

import app.decor.EventAdapterBase;
import app.model2.EpgEvent;

public final class ItemClickListener implements View.OnClickListener {

   public final EventAdapterBase adapter;
   public final EpgEvent event;


   public ItemClickListener(EventAdapterBase adapter, EpgEvent event) {
      this.adapter = adapter;
      this.event = event;
   }

   @Override
   public final void onClick(View view) {
      this.adapter.toggleSelection(view, this.event);
   }
}
