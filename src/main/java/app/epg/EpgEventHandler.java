/*
 * Builds EpgEvent objects from the end tags of an XML event list. createItem starts a fresh event
 * in current, and endElement copies each known child element's text into it. When the configured
 * item tag closes, the event goes to the base endElement unless it is merged into the previous
 * one. lastServiceReference and lastEvent carry state from one event to the next, so one handler
 * should parse one document in order. getItems then fills in missing genres from words of the
 * short description before returning the list.
 */
package app.epg;

import java.util.ArrayList;
import java.util.Date;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.prefs.PreferencesManager;

/**
 * Parses EPG event payloads and resolves optional duplicate merge behavior.
 */
public final class EpgEventHandler extends BaseXmlHandler {
    /**
     * Service reference from the most recent e2eventservicereference element; it is not reset per
     * event, so an event without that element is compared using the previous event's value.
     */
    public String lastServiceReference;
    /**
     * Last event passed to the base endElement; merged events never replace it, and it stays null
     * until the first event is added.
     */
    public EpgEvent lastEvent;
    /**
     * When {@code true}, an event whose service reference matches that of the
     * previously added event is linked to that event instead of being added
     * to the list.
     */
    public final boolean mergeDuplicates;

    public EpgEventHandler(final String tagName, final boolean mergeDuplicates) {
        super(tagName);
        this.lastServiceReference = "";
        this.lastEvent = null;
        this.mergeDuplicates = mergeDuplicates;
    }

    @Override
    public final void createItem() {
        this.current = new EpgEvent();
    }

    @Override
    public final ArrayList getItems() {
        // The genre pass runs only while the check_show_genre preference, read with a default of
        // true, is on; otherwise the list is returned untouched.
        if (PreferencesManager.getInstance().getBoolean2("check_show_genre", true)) {
            for (final EpgEvent epgEvent : (ArrayList<EpgEvent>) (ArrayList) this.items) {
                // Words of the short description are tried as genre names when no genre is set yet
                final String substring = epgEvent.shortDesc.replace(", ", "#").replace(",", "#").replace(" ", "#");
                // Commas and spaces all become # separators, so "Drama, Crime" splits into Drama
                // and Crime.
                final String[] split = substring.split("#");
                if (split == null || split.length <= 0) {
                    continue;
                }
                String s3;
                String s2;
                String s = s2 = (s3 = "");
                // The word count sets the lookup order: with more than three words the third,
                // second and first are tried; with exactly three, the second, first and third;
                // with one or two, the first and then the second. Words after the third are never
                // used.
                if (split.length > 3) {
                    s = split[2].trim();
                    s2 = split[1].trim();
                    s3 = split[0].trim();
                }
                else if (split.length > 2) {
                    s = split[1].trim();
                    s3 = split[2].trim();
                    s2 = split[0].trim();
                }
                else {
                    s = split[0].trim();
                    String trim;
                    if (split.length > 1) {
                        trim = split[1].trim();
                    }
                    else {
                        trim = "";
                    }
                    s2 = trim;
                }
                // An event that already has a nonzero genre in timeout keeps it; null or 0 counts
                // as no genre.
                if (epgEvent.timeout != null && epgEvent.timeout != 0) {
                    continue;
                }
                // The first word that getGenreCategory maps to a non-null category wins; for
                // "Drama, Crime", Drama is looked up before Crime.
                Integer genre = EpgController.getInstance().getGenreCategory(s);
                if (genre == null && s2.length() > 0) {
                    genre = EpgController.getInstance().getGenreCategory(s2);
                }
                if (genre == null && s3.length() > 0) {
                    genre = EpgController.getInstance().getGenreCategory(s3);
                }
                if (genre == null) {
                    continue;
                }
                epgEvent.timeout = genre;
            }
        }
        return this.items;
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        try {
            final EpgEvent current = (EpgEvent)this.current;
            if (current == null) {
                return;
            }
            if ("e2eventid".equals(s2)) {
                current.id = this.getText();
            }
            else if ("e2eventstart".equals(s2)) {
                final String text = this.getText();
                try {
                    // The element holds seconds, which are multiplied by 1000 for the millisecond
                    // Date, so "60" becomes 60000 ms; a parse failure leaves start and startEpoch
                    // unchanged.
                    current.startEpoch = EpgEvent.truncateToMinute(current.start = new Date(Long.parseLong(text) * 1000L));
                }
                catch (Exception ex) {}
                // recalculateEnd runs after both start and duration, whichever arrives, even when
                // parsing failed.
                current.recalculateEnd();
            }
            else if ("e2eventduration".equals(s2)) {
                final String text2 = this.getText();
                try {
                    current.durationSeconds = Integer.parseInt(text2);
                }
                catch (Exception ex2) {}
                current.recalculateEnd();
            }
            else if ("e2eventcurrenttime".equals(s2)) {
                current.sourceId = this.getText();
            }
            else if ("e2eventtitle".equals(s2)) {
                current.setTitle(this.getText());
            }
            else if ("e2eventdescription".equals(s2)) {
                current.setShortDescription(this.getText());
            }
            else if ("e2eventdescriptionextended".equals(s2)) {
                current.setLongDescription(this.getText());
            }
            else if ("e2eventservicereference".equals(s2)) {
                this.lastServiceReference = this.getText();
                current.setReference(this.lastServiceReference);
            }
            else if ("e2eventservicename".equals(s2)) {
                current.setName(this.getText());
            }
            else if ("e2eventgenre".equals(s2) && this.genreId != null && this.genreId.trim().length() > 0) {
                current.timeout = Integer.valueOf(this.genreId);
            }
            if (this.tagName.equals(s2)) {
                // Merging triggers when this event's service reference equals that of the last
                // added event. For A and B on service X, then C on Y: A is added, B becomes
                // A.parent and is dropped, and C is added. Consecutive duplicates each overwrite
                // parent, so only the latest stays linked.
                if (this.mergeDuplicates
                        && this.lastServiceReference != null
                        && this.lastEvent != null
                        && this.lastServiceReference.equals(this.lastEvent.getReference())) {
                    this.lastEvent.parent = current;
                    return;
                }
                super.endElement(s, s2, s3);
                // Only added events become lastEvent, so every event in a run of duplicates is
                // compared against the first of the run.
                this.lastEvent = current;
            }
        }
        catch (Exception ex3) {
            // Any exception while handling an element is logged, and parsing continues with the
            // next element.
            EpgController.log(ex3.toString(), false, false, false);
        }
    }
}
