/*
 * Forwards a long press to the adapter's toggleSelection for the bound event; its result decides
 * whether the long press counts as handled.
 */
package app.search;

import android.view.View;

import app.decor.EventAdapterBase;
import app.model2.EpgEvent;

public final class ItemLongClickListener implements View.OnLongClickListener {

   public final EventAdapterBase adapter;
   public final EpgEvent event;


   public ItemLongClickListener(EventAdapterBase adapter, EpgEvent event) {
      this.adapter = adapter;
      this.event = event;
   }

   @Override
   public final boolean onLongClick(View view) {
      return this.adapter.toggleSelection(view, this.event);
   }
}
