package epg.magazine;

import android.content.Context;

import app.model2.EpgEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One column of the magazine ({@link de.zenrotec.dreamepg.epgmagazine.DreamMagazineView}): a channel with its loaded
 * events, handed out hour by hour.
 */
public final class HourEventList {

    public final Context context;
    /** Service reference of the channel. */
    public final String label;
    /** Channel name, drawn when there is no picon. */
    public final String tag;
    /** The column's events, filled by the loader thread while the view draws. */
    public final CopyOnWriteArrayList<EpgEvent> events = new CopyOnWriteArrayList<>();

    public HourEventList(Context context, String reference, String name) {
        this.context = context;
        this.label = reference;
        this.tag = name != null ? name : "";
    }

    /** The events starting in the hour that begins at the given time, in start order. */
    public ArrayList<EpgEvent> getEventsInHour(Calendar hour) {
        long from = hour.getTimeInMillis();
        long to = from + 60L * 60L * 1000L;
        ArrayList<EpgEvent> result = new ArrayList<>();
        for (EpgEvent event : this.events) {
            if (event.start != null && event.start.getTime() >= from && event.start.getTime() < to) {
                result.add(event);
            }
        }
        Collections.sort(result, new Comparator<EpgEvent>() {
            @Override
            public int compare(EpgEvent a, EpgEvent b) {
                return Long.compare(a.start.getTime(), b.start.getTime());
            }
        });
        return result;
    }
}
