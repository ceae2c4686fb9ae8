/*
 * Holds a timer's data and converts it to and from an EpgEvent by copying fields one by one, often
 * into differently named event fields and through string form. The EpgEvent constructor largely
 * reverses toTimer(): numbers that toTimer() writes as strings are parsed back with
 * Integer.parseInt, falling back to 0 where guarded. The text setters unescape XML and drop "N/A"
 * markers. parseAddedTimerName pulls a timer name out of a log-style reason message. isSameAs and
 * computeKey identify a timer by its title, its channel, and either its start time or its event
 * id.
 */
package app.timer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import app.model2.EpgEvent;

public final class AutoTimer {
    public long eventId;
    public long serviceId;
    public int startMargin;
    public int endMargin;
    public int durationMinutes;
    public String title;
    public String name;
    public String description;
    public String directory;
    public String channelName;
    public String profileId;
    public boolean enabled = false;
    public boolean repeating = false;
    public Date lastRun = null;
    public String autoTimerName = null;
    public Integer beforeOffset;
    public Integer afterOffset;
    public String path;
    public String serviceRef;
    public int sourceType;
    public String uniqueId;
    public int keepCount;
    public Date startTime;
    public Date endTime;

    public int priority;
    public int quality;
    public int recordType;
    public int sortOrder;

    public String extra;
    public String format;
    public String label;
    public String channel;
    public String note;
    public Date created;

    /**
     * Only the seconds field is set to zero, and it is set on a copy, so the caller's Date is not
     * changed. A null start returns 0.
     */
    public static long truncateSeconds(Date start) {
        if (start != null) {
            Date d = new Date(start.getTime());
            d.setSeconds(0);
            return d.getTime();
        } else {
            return 0L;
        }
    }


    /**
     * Channels are compared through getChannelName(), which never returns null, so a missing
     * channel equals only another missing channel. A null startTime on the argument skips the time
     * check. Otherwise both starts must have the same millisecond value.
     */
    public boolean isSameAs(AutoTimer timer) {
        if (timer != null && timer.title != null && timer.title.equals(this.title) && (timer.getChannelName() == null || timer.getChannelName().equals(this.getChannelName())) && (timer.startTime == null || timer.startTime.getTime() == this.startTime.getTime())) {
            return true;
        }

        return false;
    }


    public AutoTimer() {
        super();
    }


    /**
     * Builds a fresh EpgEvent and reuses its fields for timer data. Numbers are stored as strings
     * through concatenation: endMargin into type, keepCount into enabled, startMargin into flags,
     * sourceType into extra, and priority into audioMode. live is always set to true.
     */
    public EpgEvent toTimer() {
        EpgEvent e = new EpgEvent();
        e.setTitle(this.title);
        e.setShortDescription(this.name);
        e.setLongDescription(this.description);
        e.setStart(this.startTime);
        e.setEnd(this.endTime);
        e.setName(this.directory);
        e.setReference(this.channelName);
        e.type = "" + this.endMargin;
        e.enabled = "" + this.keepCount;
        e.recordStatus = this.uniqueId;
        e.flags = "" + this.startMargin;
        e.extra = "" + this.sourceType;
        e.setPath(this.path);
        e.audioMode = "" + this.priority;
        e.description = this.profileId;
        e.live = true;
        e.extended = this.enabled;
        e.archived = this.repeating;
        e.modified = this.lastRun;
        e.serviceName = this.serviceRef;
        e.startPadding = this.beforeOffset;
        e.endPadding = this.afterOffset;
        return e;
    }

    /**
     * Unescapes XML entities, then removes every "N/A" substring, so a name of just "N/A" becomes
     * an empty string. A null result is stored without the replacement step.
     */
    public void setName(String name) {
        this.name = EpgEvent.unescapeXml(name);
        if (this.name != null) {
            this.name = this.name.replace("N/A", "");
        }

    }

    /**
     * Same cleaning as setName: XML unescape first, then every "N/A" is removed.
     */
    public void setDescription(String description) {
        this.description = EpgEvent.unescapeXml(description);
        if (this.description != null) {
            this.description = this.description.replace("N/A", "");
        }

    }

    /**
     * Finds the fixed marker in the XML-unescaped reason and keeps what follows it. It skips one
     * separator character, trims, and cuts before the first dot that is not at index 0. For
     * example, "... based on AutoTimer Evening News. done" gives "Evening News". A null reason
     * clears autoTimerName, and a reason without the marker leaves it unchanged.
     */
    public void parseAddedTimerName(String reason) {
        if (reason != null) {
            final String ADDED_TIMER_MSG = "[AutoTimer] Try to add new timer based on AutoTimer";
            CharSequenceTranslator translator = StringEscapeUtils.UNESCAPE_XML;
            String reasonUnescaped;
            try {
                // Unescapes by hand using the translator's per-position contract: translate
                // returns how many code points it consumed at pos, or 0 when nothing matched
                // there.
                StringWriter writer = new StringWriter(reason.length() * 2);
                int length = reason.length();
                int pos = 0;
                while (pos < length) {
                    int consumed = translator.translate(reason, pos, writer);
                    if (consumed == 0) {
                        // nothing translated: copy the char, keeping surrogate pairs together
                        char current = reason.charAt(pos);
                        writer.write(current);
                        pos++;
                        if (Character.isHighSurrogate(current) && pos < length) {
                            char low = reason.charAt(pos);
                            if (Character.isLowSurrogate(low)) {
                                writer.write(low);
                                pos++;
                            }
                        }
                        continue;
                    }
                    // skip the code points consumed by the translator
                    for (int point = 0; point < consumed; point++) {
                        pos += Character.charCount(Character.codePointAt(reason, pos));
                    }
                }
                reasonUnescaped = writer.toString();
            } catch (IOException e) {
                // translate declares a checked IOException, which is rethrown here as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
            if (reasonUnescaped != null && reasonUnescaped.contains(ADDED_TIMER_MSG)) {
                this.autoTimerName = reasonUnescaped.substring(reasonUnescaped.indexOf(ADDED_TIMER_MSG) + ADDED_TIMER_MSG.length() + 1).trim();
                // The > 0 test keeps a name that starts with a dot whole, because cutting at index
                // 0 would leave an empty string.
                if (this.autoTimerName.indexOf(".") > 0) {
                    this.autoTimerName = this.autoTimerName.substring(0, this.autoTimerName.indexOf("."));
                }
            }
        } else {
            this.autoTimerName = null;
        }

    }

    /**
     * Fills the timer from an event by parsing its string fields back into numbers. keepCount and
     * both margins fall back to 0 when they cannot be parsed. sourceType has no such guard: if it
     * fails to parse, the outer catch swallows the exception and beforeOffset and afterOffset keep
     * their defaults.
     */
    public AutoTimer(EpgEvent event) {
        this.uniqueId = event.recordStatus;

        try {
            this.keepCount = Integer.parseInt(event.enabled);
        } catch (Exception e) {
            this.keepCount = 0;
        }

        try {
            this.startTime = event.start;
            this.eventId = event.startEpoch;

            this.endTime = event.end;
            // A missing end is replaced by the start, which gives a zero-length span instead of a
            // null end.
            if (this.endTime == null) {
                this.endTime = this.startTime;
            }

            this.serviceId = event.endEpoch;
            try {
                this.startMargin = Integer.parseInt(event.getFlags());
            } catch (Exception e) {
                this.startMargin = 0;
            }

            try {
                this.endMargin = Integer.parseInt(event.getType());
            } catch (Exception e) {
                this.endMargin = 0;
            }

            // Integer division drops any leftover seconds; for example, 5430 seconds gives 90
            // minutes.
            this.durationMinutes = event.durationSeconds / 60;

            this.title = event.getTitle();
            this.name = event.shortDesc;

            this.description = event.longDesc;
            this.directory = event.getName();
            this.channelName = event.getReference();
            this.path = event.path;
            this.profileId = event.getDescription();
            this.enabled = event.isExtended();
            this.repeating = event.archived;
            this.lastRun = event.modified;
            this.sourceType = Integer.parseInt(event.extra);
            this.beforeOffset = event.startPadding;
            this.afterOffset = event.endPadding;
        } catch (Exception e) {
        }
    }


    /**
     * Never returns null: a missing channel reads as an empty string.
     */
    public final String getChannelName() {
        String channelName = this.channelName;
        return channelName == null ? "" : channelName;
    }

    /**
     * String concatenation turns null parts into the text "null". So a null title and a title
     * spelled "null" give the same key when the other parts match.
     */
    public int computeKey() {
        return (this.title + this.eventId + this.channelName).hashCode();
    }


    /**
     * recordType defaults to 0, so a new instance is not unset until -100 is assigned.
     */
    public final boolean isUnset() {
        return this.recordType == -100;
    }

    /** The receiver is recording the timer now (e2state 2). */
    public final boolean isActive() {
        return this.recordType == 2;
    }

    /**
     * Same as toTimer(); each call builds a new EpgEvent.
     */
    public EpgEvent toEvent() {
        return toTimer();
    }

    public final void setEnabled(String i) {

        // Only "True", "true" or "1" enable the timer; anything else, including null or "TRUE",
        // disables it.
        this.enabled = "True".equals(i) || "true".equals(i) || "1".equals(i);
    }

    /**
     * Uses the same accepted values as setEnabled.
     */
    public final void setRepeating(String i) {
        this.repeating = "True".equals(i) || "true".equals(i) || "1".equals(i);
    }

}
