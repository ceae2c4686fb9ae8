/*
 * Loads the picon matching one service entry and saves it, plus an optional dark variant, into the
 * store. Many such tasks can share one set of counters: maxValue and progressCounter are
 * one-element arrays passed by reference, so each task updates the same values, and doneLatch is
 * counted down once per task so a waiter learns when all have finished.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.database.EpgDatabaseHelper;
import app.prefs.PreferencesManager;

/**
 * Task that loads the picon of one service entry and saves it to the store.
 * 
 */
public final class PiconDownloadTask implements Runnable {
    /**
     * The key names the service in the store; the value is the name searched for a picon.
     */
    public final Map.Entry entry;
    public final EpgDatabaseHelper store;
    public final Context context;
    public final int[] maxValue;

    public final CountDownLatch doneLatch;
    public final Map lookupMap;
    public final int[] progressCounter;

    // Task constructor with data
    public PiconDownloadTask(HashMap lookupMapRef, Map.Entry entryRef, Context contextRef, EpgDatabaseHelper storeRef, int[] maxValueRef, int[] progressCounterRef, CountDownLatch doneLatchRef) {
        this.lookupMap = lookupMapRef;
        this.entry = entryRef;
        this.context = contextRef;
        this.store = storeRef;
        this.maxValue = maxValueRef;
        this.progressCounter = progressCounterRef;
        this.doneLatch = doneLatchRef;
    }

    // Task runner
    @Override
    public final void run() {
        Map currentLookupMap = lookupMap;
        Map.Entry currentEntry = entry;
        Context currentContext = context;
        EpgDatabaseHelper currentStore = store;
        int[] localProgressCounter = progressCounter;
        // CountDownLatch responsible to check is done
        CountDownLatch localDoneLatch = doneLatch;

        try {
            // A null result means no picon matched, which still counts as progress below.
            String piconName = EpgController.findPicon((String) currentEntry.getValue(), currentLookupMap);
            if (piconName != null) {
                Bitmap b = EpgController.getOrCreateInstance(currentContext).loadPicon(piconName, false);
                if (b != null) {
                    // The value savePicon returns feeds a running maximum kept in maxValue[0]
                    // across tasks.
                    int iconHeight = currentStore.savePicon((String) currentEntry.getKey(), b, true);
                    if (iconHeight > maxValue[0]) {
                        maxValue[0] = iconHeight;
                    }
                    // save dark theme icon
                    if (!EpgController.getInstance().isLegacyBuild && PreferencesManager.getInstance().getBoolean2("picon_darktheme", true)) {
                        b = EpgController.getOrCreateInstance(currentContext).loadPicon(piconName, true);
                        if (b != null) {
                            currentStore.savePicon((String) currentEntry.getKey()+"_DARK", b, true);
                        }
                    }
                    // Counted only when the normal picon loaded; a missing dark variant does not
                    // matter.
                    DreamEpgConnection.piconsFound++;
                }
            }
            // Counts every entry handled, found or not, unless an exception struck first.
            localProgressCounter[0]++;
            EpgController.getOrCreateInstance(currentContext).runTask(localProgressCounter[0], "PROGRESS_PICON_COUNT");
        } catch (Exception e) {
            // Mark the thread as interrupted
            Thread.currentThread().interrupt();
        } finally {
            // In finally so the latch drops even after an exception; otherwise a waiter on the
            // latch would block forever.
            localDoneLatch.countDown();
        }
    }
}
