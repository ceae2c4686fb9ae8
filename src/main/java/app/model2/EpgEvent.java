/*
 * Models one programme guide entry with its service, timing, description, rating and display
 * state, unescaping XML entities in text as it is set and keeping times both as Date objects and
 * as minute-truncated epoch milliseconds. Setters keep derived values in step: setStart, setEnd,
 * setDurationMinutes and recalculateEnd maintain end, endEpoch and durationSeconds, and
 * setReference recomputes the flagged marker from the name already set. Time checks compare
 * against the server clock from EpgController, and resolveTimes shifts start and end once by its
 * time zone offset. ServiceBouquet, ServiceEntry and ExtendedEvent override naming, title,
 * reference access and matching.
 */
package app.model2;

import android.graphics.Bitmap;

import app.core.EpgController;
import app.database.EpgDatabaseHelper;

import org.apache.commons.lang3.time.FastDateFormat;

import java.util.Date;

public class EpgEvent {

    public int width;
    public int height;
    /**
     * Set by setRating (0 when absent or not positive) and also by setProgress(float), so both
     * uses share this field.
     */
    public Float rating;
    /**
     * Whole-number part of a positive rating, set only by setRating.
     */
    public int starRating = 0;
    public int rank;
    public String sourceId;
    public String channel = "0";
    public String id;
    public String title;
    public String shortDesc;
    public String longDesc;
    /**
     * Length in seconds; setEnd derives it from start and end, setDurationMinutes from a minute
     * count, and recalculateEnd reads it to place end.
     */
    public int durationSeconds = 0;
    public Date start;
    public Date end;
    /**
     * Start in epoch milliseconds with the seconds field cleared, kept in step by setStart and the
     * copy constructor; endEpoch does the same for end.
     */
    public long startEpoch;
    public long endEpoch;
    public String description = "";
    public String name;
    public String reference;  // serviceRef
    public String flags = "0";
    public EpgEvent parent;
    public Integer progress;
    public String bouquetRef;
    public String shortText;  // reference of the event's bouquet, looked up when bouquetRef (its name) is unset
    public String note;
    public boolean selected = false;
    public String path;
    /**
     * Minutes added to start by getStartWithPadding; endPadding minutes are subtracted from end by
     * getEndWithPadding.
     */
    public Integer startPadding;
    public Integer endPadding;
    public String recordStatus = "0";
    public String audioMode = "0";
    public String type = "3";
    public Long eventId;
    public String subtitle;
    public boolean extended = false;
    public boolean archived = false;
    public Date modified = null;
    public boolean flagged = false;
    public boolean live = false;
    public String enabled = "0";
    public String serviceName;
    public String genre;
    public String language;
    public boolean recurring = false;
    public String extra = "0";   // always zap (e2alwayszap) of a timer
    public boolean playlistEntry = false;
    public boolean seekable = false;
    public boolean serviceOnly = false;  // a service without an event (ServiceEntry): the menus offer only zap and stream

    // [Image]
    public Bitmap picture;
    public boolean hasImage;

    public Bitmap thumbnail;
    public boolean hasThumbnail;

    /**
     * True only after setRating received a positive value.
     */
    public boolean hasRating = false;

    public Integer timeout;

    public EpgEvent next;
    public EpgEvent previous;

    /**
     * Set by the first resolveTimes call so the time zone shift is applied at most once.
     */
    public boolean resolved;

    /**
     * Returns the title followed by the formatted start in parentheses, or the bare title when
     * start is null.
     */
    public final String getTitleWithTime() {
        if (this.start != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.title);
            sb.append(" (");
            // The shared static formatter is created only when absent, so the time zone and locale
            // in effect at that first call stay in use for every later call here.
            if (EpgDatabaseHelper.shortDateFormat == null) {
                String pattern = EpgDatabaseHelper.getTimePattern(5);
                EpgDatabaseHelper.shortDateFormat = FastDateFormat.getInstance(pattern, EpgController.getTimeZone(), EpgDatabaseHelper.getLocale());
            }
            sb.append(EpgDatabaseHelper.shortDateFormat.format(start));
            sb.append(")");
            return sb.toString();
        } else {
            return this.title;
        }
    }

    public String getFlags() {
        return flags;
    }

    public String getTitle() {
        return title;
    }

    public final boolean isSelected() {
        return selected;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * A non-null reference counts as special when it starts with either listed prefix, or when the
     * name starts with four hash, equals or dash characters; a null reference gives false whatever
     * the name, while reference "1:0:1" with name "==== News" gives true.
     */
    public static boolean isSpecialEntry(final String reference, final String name) {
        boolean flagged = false;
        if (reference != null) {
            if (reference.startsWith("1:64:") || reference.startsWith("1:832:")) {
                flagged = true;
            } else if (name != null && (name.startsWith("####") || name.startsWith("====") || name.startsWith("----"))) {
                flagged = true;
            }
        }
        return flagged;
    }

    /**
     * True when subtitle is non-empty or when a thumbnail is present, so a thumbnail alone is
     * enough.
     */
    public final boolean hasSubtitle() {
        boolean b;
        if ((subtitle == null || subtitle.length() <= 0) && !hasThumbnail) {
            b = false;
        } else {
            b = true;
        }
        return b;
    }

    /**
     * Only the exact string "1" counts as enabled; the default "0" and null do not.
     */
    public boolean isEnabled() {
        return "1".equals(enabled);
    }

    public boolean isExtended() {
        return extended;
    }

    public final void setProgress(final int curProgress) {
        progress = curProgress;
    }

    // playback position of the player in percent (VideoActivity), kept in the event's Float
    public final void setProgress(final float percent) {
        rating = percent;
    }

    public final void setParent(final EpgEvent parent) {
        this.parent = parent;
    }

    /**
     * A null argument stores ""; flagged is not recomputed here, so the name has to be set before
     * setReference for name markers to count.
     */
    public void setName(final String str) {
        name = unescapeXml(str);
    }

    public void setTitle(final String str) {
        title = unescapeXml(str);
    }

    public String getName() {
        return name;
    }

    public String getReference() {
        return (reference == null) ? "" : reference;
    }

    public final int getDurationSeconds() {
        return durationSeconds;
    }

    public final Date getEnd() {
        return end;
    }

    /**
     * Ampersand is decoded last so an escaped entity stays literal: "&amp;lt;" becomes "&lt;", not
     * "<". Null returns the empty string.
     */
    public static String unescapeXml(final String s) {
        return (s != null) ? s.replace("&quot;", "\"")
                             .replace("&quot;", "\"")
                             .replace("&apos;", "'")
                             .replace("&lt;", "<")
                             .replace("&gt;", ">")
                             .replace("&amp;", "&")
                        : "";
    }

    public final String getServiceName() {
        return serviceName;
    }

    /**
     * Sums the hash codes of start, end, title, reference and subtitle, counting each null as 1,
     * then multiplies by 31; int overflow wraps silently. It is separate from hashCode, which this
     * class does not override.
     */
    public final int computeHash() {
        Date startDate = start;
        int nonNullVal = 31;
        int hash = (startDate != null) ? startDate.hashCode() : 1;
        Date endDate = end;
        hash += (endDate != null) ? endDate.hashCode() : 1;
        String title = this.title;
        hash += (title != null) ? title.hashCode() : 1;
        String reference = this.reference;
        hash += (reference != null) ? reference.hashCode() : 1;
        String subtitle = this.subtitle;
        hash += (subtitle != null) ? subtitle.hashCode() : 1;
        return hash * nonNullVal;
    }

    public final String getId() {
        return id;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final Long getEventId() {
        return eventId;
    }

    /**
     * True only strictly inside the interval: a start or end equal to the server time gives false,
     * as does a missing start or end.
     */
    public final boolean isRunning() {
        Date mark = EpgController.getServerDate();
        if (start == null || start.getTime() >= mark.getTime() || end == null || end.getTime() <= mark.getTime()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A missing end gives false, and an end equal to the server time does not count as ended yet.
     */
    public final boolean hasEnded() {
        Date mark = EpgController.getServerDate();
        return end != null && end.getTime() < mark.getTime();
    }

    /**
     * Shifts start and end by the controller's time zone offset in milliseconds reduced to whole
     * seconds, so an offset of 3600000 adds 3600 s; startEpoch, endEpoch and durationSeconds are
     * left as they were.
     */
    public final void resolveTimes() {
        if (!resolved) {
            resolved = true;
            start = new Date((this.getStartSeconds() + EpgController.getTimeZoneOffset() / 1000) * 1000L);
            end = new Date((this.getEndSeconds() + EpgController.getTimeZoneOffset() / 1000) * 1000L);
        }
    }

    public final EpgEvent getParent() {
        return parent;
    }

    public final Date getStart() {
        return start;
    }

    public final String getDescription() {
        return (description == null) ? "" : description;
    }

    /**
     * When the text repeats the title, that prefix and a following comma are dropped, so title
     * "News" with text "News, Weather" gives "Weather". Every "N/A" is then removed, and a null
     * text yields "".
     */
    public final void setShortDescription(final String str) {
        if (title != null && str != null && str.startsWith(title)) {
            String desc = unescapeXml(str.substring(title.length()));
            shortDesc = desc.trim();
            if (shortDesc.startsWith(",")) {
                shortDesc = shortDesc.substring(1).trim();
            }
        } else {
            shortDesc = unescapeXml(str);
        }
        if (shortDesc != null) {
            shortDesc = shortDesc.replace("N/A", "");
        }
    }

    /**
     * Same title and comma stripping as setShortDescription; it also removes each "N/A" and each
     * literal backslash followed by a dot, since String.replace matches plain text, not a pattern.
     */
    public final void setLongDescription(final String str) {
        if (title != null && str != null && str.startsWith(title)) {
            String desc = unescapeXml(str.substring(title.length()));
            longDesc = desc.trim();
            if (longDesc.startsWith(",")) {
                longDesc = longDesc.substring(1).trim();
            }
        } else {
            longDesc = unescapeXml(str);
        }
        if (longDesc != null) {
            longDesc = longDesc.replace("N/A", "").replace("\\.", "");
        }
    }

    /**
     * "90" gives 5400 seconds; unparsable or null text keeps the previous duration, but end is
     * still recomputed from start.
     */
    public final void setDurationMinutes(final String minutesStr) {
        try {
            durationSeconds = 60 * Integer.parseInt(minutesStr);
        } catch (Exception ex) {
            // do nothing
        }
        recalculateEnd();
    }

    /**
     * A null end gives endEpoch 0 and leaves durationSeconds unchanged; with both dates present
     * the duration is their difference in whole seconds, truncated toward zero.
     */
    public final void setEnd(final Date endDate) {
        end = endDate;
        long endTime = truncateToMinute(endDate);
        endEpoch = endTime;
        if (end != null && start != null) {
            durationSeconds = (int) ((end.getTime() - start.getTime()) / 1000);
        }
    }

    /**
     * A positive value such as 3.7 stores the rating, starRating 3 and hasRating; null, zero or
     * negative stores 0 and clears hasRating but leaves starRating as it was.
     */
    public final void setRating(final Float flt) {
        if (flt != null && flt > 0.0f) {
            rating = flt;
            starRating = rating.intValue();
            hasRating = true;
        } else {
            rating = 0.0f;
            hasRating = false;
        }
    }

    public void setReference(final String reference) {
        this.reference = reference;
        // Uses the name already set, so calling setName afterwards leaves flagged stale.
        flagged = isSpecialEntry(reference, name);
    }

    /**
     * Does not touch end or durationSeconds; call recalculateEnd or setEnd afterwards to keep them
     * consistent.
     */
    public final void setStart(final Date startDate) {
        start = startDate;
        startEpoch = truncateToMinute(startDate);
    }

    /**
     * Adds a trailing slash to non-empty paths and turns "None" into "", so "movies" becomes
     * "movies/" while null and "" stay as given.
     */
    public final void setPath(final String str) {
        path = str;
        if (path != null && !path.endsWith("/") && path.length() > 0) {
            path += "/";
        }
        if ("None/".equals(path)) {
            path = "";
        }
    }

    /**
     * Places end at start plus durationSeconds, widening to long before multiplying so large
     * durations do not overflow int; nothing happens without a start or with a negative duration.
     */
    public final void recalculateEnd() {
        if (start != null && durationSeconds >= 0) {
            long endSecs = start.getTime() + ((long)durationSeconds * 1000L);
            Date endDate = new Date(endSecs);
            end = endDate;
            long endTime = truncateToMinute(endDate);
            endEpoch = endTime;
        }
    }

    /**
     * Requires equal titles; a test reference that differs from this event's rejects the match, a
     * test without a start matches any start, and otherwise both starts must be the same
     * millisecond. A null test or test title gives false.
     */
    public boolean matches(final EpgEvent test) {
        if (test != null && test.getTitle() != null && test.getTitle().equals(getTitle())) {
            if (test.getReference() != null && !test.getReference().equals(getReference())) return false;
            return test.start == null || (start != null && test.start.getTime() == start.getTime());
        }
        return false;
    }

    /**
     * Same reference and start rules as matches without the title check; test must not be null.
     */
    public final boolean matchesTime(final EpgEvent test) {
        if (test.getReference() != null && !test.getReference().equals(getReference())) return false;
        return test.start == null || (start != null && test.start.getTime() == start.getTime());
     }

    /**
     * Merges the two descriptions without repeating text: if one contains the other the longer is
     * returned, so short "Drama" and long "Drama in Rome" give the long one, while unrelated texts
     * are joined with a space. With only one present that one is returned, with neither "".
     */
    public final String getFullDescription() {
        if (this.shortDesc != null && this.shortDesc.length() != 0) {
            if (this.longDesc != null && this.longDesc.length() != 0) {
                if (!this.longDesc.equals(this.shortDesc)) {
                    return this.shortDesc.contains(this.longDesc) ? this.shortDesc : (this.longDesc.contains(this.shortDesc) ? this.longDesc : this.shortDesc + " " + this.longDesc);
                } else if (this.shortDesc != null) {
                    return this.shortDesc;
                } else {
                    return this.longDesc != null ? this.longDesc : "";
                }
            } else if (this.shortDesc != null) {
                return this.shortDesc;
            } else {
                return this.longDesc != null ? this.longDesc : "";
            }
        } else if (this.longDesc != null) {
            return this.longDesc;
        }

        if (this.shortDesc != null) {
            return this.shortDesc;
        } else {
            return (this.longDesc != null) ? this.longDesc : "";
        }
    }

    public final long getEndSeconds() {
        return (end != null) ? end.getTime() / 1000L : 0L;
    }

    public final long getEndMillis() {
        return (end != null) ? end.getTime() : 0L;
    }

    /**
     * Moves end earlier by endPadding minutes, so 5 gives end minus 300000 ms; end must be set
     * whenever endPadding is.
     */
    public final Date getEndWithPadding() {
        return (endPadding != null) ? new Date(end.getTime() - endPadding * 60 * 1000) : end;
    }

    /**
     * Name is set before reference because ServiceEntry.setReference reads the name to decide its
     * flagged state.
     */
    public final ServiceEntry toServiceEntry() {
        ServiceEntry serviceEntry = new ServiceEntry();
        serviceEntry.setName(getName());
        serviceEntry.setReference(getReference());
        return serviceEntry;
    }

    public final long getStartSeconds() {
        return (start != null) ? start.getTime() / 1000L : 0L;
    }

    public final long getStartMillis() {
        return (start != null) ? start.getTime() : 0L;
    }

    /**
     * Moves start later by startPadding minutes; start must be set whenever startPadding is.
     */
    public final Date getStartWithPadding() {
        return (startPadding != null) ? new Date(start.getTime() + startPadding * 60 * 1000) : start;
    }

    public String getType() {
        return type;
    }

    public EpgEvent() {
    }

    /**
     * Copies identity, timing, text and record settings; the Date objects are shared rather than
     * cloned, the epochs are recomputed, and rating, progress, images, selected, flagged and next
     * and previous keep their defaults.
     */
    public EpgEvent(EpgEvent event) {
        id = event.id;
        start = event.start;
        end = event.end;
        startEpoch = truncateToMinute(start);
        durationSeconds = event.durationSeconds;
        endEpoch = truncateToMinute(end);
        sourceId = event.sourceId;
        title = event.title;
        shortDesc = event.shortDesc;
        longDesc = event.longDesc;
        name = event.name;
        reference = event.reference;
        parent = event.parent;
        path = event.path;
        description = event.description;
        recordStatus = event.recordStatus;
        audioMode = event.audioMode;
        type = event.type;
        flags = event.flags;
        enabled = event.enabled;
        serviceName = event.serviceName;
        subtitle = event.subtitle;
        extended = event.isExtended();
        archived = event.archived;
        modified = event.modified;
        channel = event.channel;
        startPadding = event.startPadding;
        endPadding = event.endPadding;
    }

    /**
     * Clears the seconds field on a copy so the argument is not changed; Date.setSeconds works in
     * the default time zone, and null gives 0.
     */
    public static long truncateToMinute(final Date date) {
        if (date != null) {
            Date truncated = new Date(date.getTime());
            truncated.setSeconds(0);
            return truncated.getTime();
        }
        return 0L;
    }
}
