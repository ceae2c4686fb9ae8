package app.search;

import android.view.View;

import app.model2.EpgEvent;

public final class ItemLongClickListener implements View.OnLongClickListener {

   public final ServiceSearchAdapter adapter;
   public final EpgEvent event;


   public ItemLongClickListener(ServiceSearchAdapter adapter, EpgEvent event) {
      this.adapter = adapter;
      this.event = event;
   }

   @Override
   public final boolean onLongClick(View view) {
      return this.adapter.toggleSelection(view, this.event);
   }
}
