package epg.timeline;

import android.content.Context;

import app.model2.EpgEvent;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One row of the timeline ({@link de.zenrotec.dreamepg.epgtimeline.DreamTimelineView}): a channel (or one of the
 * timer lines) with the events loaded for it.
 */
public final class ContextHolder {

    /** Context for the picon and service look-ups of the row. */
    public final WeakReference<Context> contextRef;
    /** Service reference of the channel. */
    public final String ref;
    /** Channel name, shown when there is no picon. */
    public final String query;
    /** The row's events in start order, filled by the loader thread while the view draws. */
    public final CopyOnWriteArrayList<EpgEvent> items = new CopyOnWriteArrayList<>();

    public ContextHolder(Context context, String ref, String name) {
        this.contextRef = new WeakReference<>(context);
        this.ref = ref;
        this.query = name != null ? name : "";
    }
}
