/*
 * Keeps one process-wide cast coordinator that holds the Google Cast context, the current cast
 * session and the LibVLC renderer discoverers. Callers get it through getInstance, which also
 * registers their CastListener. Cast state changes reach every registered listener by two routes:
 * CastStateForwarder relays the framework's own state events, and setSession reports its own
 * state. Discoverers made by scanDevices are kept until releaseDiscoverers releases and forgets
 * them all.
 */
package app.player;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.RendererDiscoverer;

import vlc.player.VlcPlayer;

public final class CastManager {
   public static CastManager instance;
   /**
    * Copy-on-write lists: each iteration works on a snapshot, so adding or removing an entry
    * during a dispatch does not disturb the loop.
    */
   public final CopyOnWriteArrayList discoverers = new CopyOnWriteArrayList();
   public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
   public CastContext castContext;
   public boolean ready;
   public CastSession session = null;
   public CastRoute tvDevice;
   public boolean tvCastActive;

   public CastManager(Context context) {
      try {
         // If getSharedInstance throws, the exception is swallowed and castContext stays null.
         // isCasting then depends on the session alone, and the next getInstance call builds a new
         // manager.
         this.castContext = CastContext.getSharedInstance(context);
         if(this.castContext != null) {
            // Registered only once the context exists, so framework state changes reach the
            // listeners through the forwarder.
            this.castContext.addCastStateListener(new CastStateForwarder(this));
         }
      } catch (Exception ignored) {
      }

   }

   public static CastManager getInstance(Context context, CastListener listener) {
      // A new manager is built when none exists or when the previous one has no cast context. A
      // rebuilt instance starts with empty listener and discoverer lists.
      if(instance == null || instance.getCastContext() == null) {
         instance = new CastManager(context);
      }

      // A null listener only fetches the instance. A listener that is already registered is not
      // added twice.
      if(listener != null && !instance.listeners.contains(listener)) {
         instance.listeners.add(listener);
      }

      return instance;
   }

   public final CastContext getCastContext() {
      return this.castContext;
   }

   public final boolean hasSession() {
      return this.session != null;
   }

   public final boolean isCasting() {
      // An active session counts as casting by itself. Otherwise the framework state must equal 4,
      // which is the Cast library's CONNECTED state. With no context the result is false.
      return this.hasSession() ? true : (this.castContext == null ? false : this.castContext.getCastState() == 4);
   }

   public final void logMessage(String msg) {
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         CastListener l = (CastListener)iterator.next();
         if(l != null) {
            l.onLog(msg);
         }
      }

   }

   public final void releaseDiscoverers() {
      this.logMessage("Chromecast: releaseDiscoverer()");
      Iterator iterator = this.discoverers.iterator();

      while(iterator.hasNext()) {
         RendererDiscoverer rd = (RendererDiscoverer)iterator.next();
         // Each discoverer is released before the list is cleared, so no discoverer is left both
         // held and unreleased.
         rd.release();
      }

      this.discoverers.clear();
   }

   public final void removeListener(CastListener listener) {
      if(this.listeners.contains(listener)) {
         this.listeners.remove(listener);
      }

   }

   public final void scanDevices(String cookie, LibVLC libVLC, VlcPlayer vlcPlayer) {
      this.logMessage("Chromecast: scanChromecastDevices " + cookie);

      // One discoverer is started per renderer service that LibVLC reports. Each one is also kept
      // in discoverers so releaseDiscoverers can stop it later.
      for(RendererDiscoverer.Description rendererDescription : RendererDiscoverer.list(libVLC)) {
         this.logMessage("Chromecast: Device: " + rendererDescription.name);
         RendererDiscoverer rd = new RendererDiscoverer(libVLC, rendererDescription.name);
         this.discoverers.add(rd);
         // The event listener is attached before start() is called, so results from the scan reach
         // it.
         rd.setEventListener(new callbacks.ScanResultListener(this, cookie, vlcPlayer, 3));
         rd.start();
      }

   }

   public final void setSession(CastSession session) {
      this.session = session;
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         CastListener lst = (CastListener)iterator.next();
         if(lst != null) {
            // Uses the Cast library's state codes: 4 (CONNECTED) when a session is set and 2
            // (NOT_CONNECTED) when it is cleared with null.
            int state = this.session != null ? 4 : 2;
            lst.onCastStateChanged(state);
         }
      }

   }
}
