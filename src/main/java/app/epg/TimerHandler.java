/*
 * Parses timer listings in two shapes chosen by the final mode field. Mode 0 creates a NameHolder
 * and keeps only the e2instandby text in its label. Every other mode creates an AutoTimer and maps
 * many e2 timer elements onto its fields. Timestamps arrive as seconds and become Dates, and
 * numeric fields use Integer.parseInt; most values that fail to parse are ignored, leaving the
 * field as it was. In both modes the base endElement is called after each end tag.
 */
package app.epg;

import java.util.Date;

import org.xml.sax.Attributes;

import app.model2.EpgEvent;
import app.model2.NameHolder;
import app.timer.AutoTimer;

public final class TimerHandler extends BaseXmlHandler {
    public final int mode;

    public TimerHandler(final String tagName, final int mode) {
        super(tagName);
        this.mode = mode;
    }

    @Override
    public final void createItem() {
        switch (this.mode) {
            default: {
                this.current = new AutoTimer();
                break;
            }
            case 0: {
                this.current = new NameHolder();
                break;
            }
        }
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        switch (this.mode) {
            default: {
                final AutoTimer current = (AutoTimer)this.current;
                if (current != null) {
                    // The checks are separate ifs, not an else chain, so each end tag is compared
                    // with every name; since the names differ, at most one matches.
                    if ("e2eit".equals(s2)) {
                        // Elements map to fields as listed here, not by matching names, for
                        // example e2disabled to keepCount, e2servicereference to channelName and
                        // e2filename to serviceRef, so look up the element name before changing a
                        // field.
                        current.uniqueId = this.getText();
                    }
                    if ("e2disabled".equals(s2)) {
                        final String text = this.getText();
                        try {
                            // A parse failure here, as in the other fields with empty catch
                            // blocks, keeps the previous value.
                            current.keepCount = Integer.parseInt(text);
                        }
                        catch (Exception ex) {}
                    }
                    if ("e2timebegin".equals(s2)) {
                        final String text2 = this.getText();
                        try {
                            // Seconds are multiplied by 1000 for the Date. startTime is set first,
                            // and eventId gets the same time passed through truncateSeconds.
                            // Non-numeric text throws before either assignment.
                            current.eventId = AutoTimer.truncateSeconds(current.startTime = new Date(Long.parseLong(text2) * 1000L));
                        }
                        catch (Exception ex2) {}
                    }
                    if ("e2timeend".equals(s2)) {
                        final String text3 = this.getText();
                        try {
                            // As with the begin time, endTime takes the Date and serviceId takes
                            // its truncateSeconds result.
                            current.serviceId = AutoTimer.truncateSeconds(current.endTime = new Date(Long.parseLong(text3) * 1000L));
                        }
                        catch (Exception ex3) {}
                    }
                    if ("e2startprepare".equals(s2)) {
                        final String text4 = this.getText();
                        try {
                            current.created = new Date(Long.parseLong(text4) * 1000L);
                        }
                        catch (Exception ex4) {}
                    }
                    if ("e2justplay".equals(s2)) {
                        final String text5 = this.getText();
                        try {
                            current.startMargin = Integer.parseInt(text5);
                        }
                        catch (Exception ex5) {
                            // Unlike most fields, a bad value resets startMargin to 0 instead of
                            // keeping the old one; e2alwayszap below does the same for sourceType.
                            current.startMargin = 0;
                        }
                    }
                    if ("e2alwayszap".equals(s2)) {
                        final String text6 = this.getText();
                        try {
                            current.sourceType = Integer.parseInt(text6);
                        }
                        catch (Exception ex6) {
                            current.sourceType = 0;
                        }
                    }
                    if ("e2afterevent".equals(s2)) {
                        final String text7 = this.getText();
                        try {
                            current.endMargin = Integer.parseInt(text7);
                        }
                        catch (Exception ex7) {}
                    }
                    if ("e2duration".equals(s2)) {
                        final String text8 = this.getText();
                        try {
                            // The element holds seconds, and integer division gives whole minutes,
                            // so 5430 becomes 90 and any remainder below a minute is dropped.
                            current.durationMinutes = Integer.parseInt(text8) / 60;
                        }
                        catch (Exception ex8) {}
                    }
                    if ("e2name".equals(s2)) {
                        // Only some text is unescaped: the name here and the service name below go
                        // through EpgEvent.unescapeXml, and the other text fields are stored raw.
                        current.title = EpgEvent.unescapeXml(this.getText());
                    }
                    if ("e2description".equals(s2)) {
                        current.setName(this.getText());
                    }
                    if ("e2descriptionextended".equals(s2)) {
                        current.setDescription(this.getText());
                    }
                    if ("e2servicename".equals(s2)) {
                        current.directory = EpgEvent.unescapeXml(this.getText());
                    }
                    if ("e2servicereference".equals(s2)) {
                        current.channelName = this.getText();
                    }
                    if ("e2location".equals(s2)) {
                        final String text9 = this.getText();
                        // The literal None, in any letter case, means no location and is stored as
                        // an empty note.
                        if ("None".equalsIgnoreCase(text9)) {
                            current.note = "";
                        }
                        else {
                            current.note = text9;
                        }
                    }
                    if ("e2tags".equals(s2)) {
                        current.profileId = this.getText();
                    }
                    if ("e2logentries".equals(s2)) {
                        current.parseAddedTimerName(this.getText());
                    }
                    if ("e2filename".equals(s2)) {
                        current.serviceRef = this.getText();
                    }
                    if ("e2nextactivation".equals(s2)) {
                        current.label = this.getText();
                    }
                    if ("e2firsttryprepare".equals(s2)) {
                        current.path = this.getText();
                    }
                    if ("e2state".equals(s2)) {
                        final String text10 = this.getText();
                        try {
                            current.recordType = Integer.parseInt(text10);
                        }
                        catch (Exception ex9) {}
                    }
                    if ("e2repeated".equals(s2)) {
                        final String text11 = this.getText();
                        try {
                            current.priority = Integer.parseInt(text11);
                        }
                        catch (Exception ex10) {}
                    }
                    if ("e2dontsave".equals(s2)) {
                        final String text12 = this.getText();
                        try {
                            current.sortOrder = Integer.parseInt(text12);
                        }
                        catch (Exception ex11) {}
                    }
                    if ("e2cancled".equals(s2)) {
                        current.extra = this.getText();
                    }
                    if ("e2toggledisabled".equals(s2)) {
                        final String text13 = this.getText();
                        try {
                            current.quality = Integer.parseInt(text13);
                        }
                        catch (Exception ex12) {}
                    }
                    if ("e2toggledisabledimg".equals(s2)) {
                        current.format = this.getText();
                    }
                    if ("e2vpsplugin_enabled".equals(s2)) {
                        current.setEnabled(this.getText());
                    }
                    if ("e2vpsplugin_overwrite".equals(s2)) {
                        current.setRepeating(this.getText());
                    }
                    if ("e2vpsplugin_time".equals(s2)) {
                        final String text14 = this.getText();
                        try {
                            // Only a positive time sets lastRun; 0, a negative value or
                            // non-numeric text leaves it unchanged.
                            if (Long.parseLong(text14) > 0L) {
                                current.lastRun = new Date(Long.parseLong(text14) * 1000L);
                            }
                        }
                        catch (Exception ex13) {}
                    }
                }
                super.endElement(s, s2, s3);
                break;
            }
            case 0: {
                final NameHolder current2 = (NameHolder)this.current;
                // In mode 0 every other element is ignored, and only e2instandby fills the label.
                if (current2 != null && "e2instandby".equals(s2)) {
                    current2.label = this.getText();
                }
                super.endElement(s, s2, s3);
                break;
            }
        }
    }

    @Override
    public final void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        // Both branches call the base startElement, so start tags are handled the same in every
        // mode.
        switch (this.mode) {
            default: {
                super.startElement(s, s2, s3, attributes);
                break;
            }
            case 1: {
                super.startElement(s, s2, s3, attributes);
                break;
            }
        }
    }
}
