/*
 * Relays Google Cast framework state changes to every CastListener currently registered on a
 * CastManager. The manager creates it once its CastContext exists.
 */
package app.player;

import com.google.android.gms.cast.framework.CastStateListener;

import java.util.Iterator;

public final class CastStateForwarder implements CastStateListener {
   public final CastManager manager;

   public CastStateForwarder(CastManager manager) {
      this.manager = manager;
   }

   @Override
   public final void onCastStateChanged(int state) {
      // Reads the manager's live listener list at each event, so listeners added after
      // registration are reached too.
      Iterator iterator = manager.listeners.iterator();

      while(iterator.hasNext()) {
         CastListener l = (CastListener)iterator.next();
         if(l != null) {
            l.onCastStateChanged(state);
         }
      }
   }
}
