/*
 * Callback contract for cast events: CastManager passes Cast state codes to onCastStateChanged and
 * diagnostic text to onLog.
 */
package app.player;

public interface CastListener {
   void onCastStateChanged(int state);

   void onLog(String msg);
}
