package app.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the ids of the teletext subtitle loaders: pending ones and the ones asked to stop.
 * 
 */
public final class SubtitleHelper {
    // working variables
    public static CopyOnWriteArrayList<Long> pendingIds = new CopyOnWriteArrayList<>();
    public static CopyOnWriteArrayList<Long> activeIds = new CopyOnWriteArrayList<>();

    // moves all pending ids to activeIds; returns true if there were any
    public static boolean transferPending() {
        // Moving an id into activeIds tells the loader with that id to leave its loop. The loader
        // removes the id again when it ends.
        boolean returnValue = false;
        if (SubtitleHelper.pendingIds.size() > 0) {
            for (Long lx : SubtitleHelper.pendingIds) {
                SubtitleHelper.activeIds.add(lx);
                returnValue = true;
            }
        }
        SubtitleHelper.pendingIds.clear();
        return returnValue;
    }
}
