/*
 * Builds one RecordingInfo per e2movie element and puts the filePath given to the constructor in
 * its status before any child text is read. endElement copies child element text into fields. The
 * title, service name and both descriptions are unescaped; the rest is stored as raw text.
 * Exceptions are logged instead of stopping the parse.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.RecordingInfo;

public final class MovieHandler extends BaseXmlHandler {
    public final String filePath;

    public MovieHandler(final String filePath) {
        super("e2movie");
        this.filePath = filePath;
    }

    @Override
    public final void createItem() {
        final RecordingInfo current = new RecordingInfo();
        current.status = this.filePath;
        this.current = current;
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        try {
            final RecordingInfo current = (RecordingInfo)this.current;
            if (current != null) {
                if ("e2title".equals(s2)) {
                    current.name = EpgEvent.unescapeXml(this.getText());
                }
                else if ("e2servicereference".equals(s2)) {
                    current.description = this.getText();
                }
                else if ("e2servicename".equals(s2)) {
                    current.channel = EpgEvent.unescapeXml(this.getText());
                }
                else if ("e2description".equals(s2)) {
                    current.serviceRef = EpgEvent.unescapeXml(this.getText());
                }
                else if ("e2descriptionextended".equals(s2)) {
                    current.eventId = EpgEvent.unescapeXml(this.getText());
                }
                else if ("e2time".equals(s2)) {
                    // Time and length are kept as the raw element text, without parsing.
                    current.startTimestamp = this.getText();
                }
                else if ("e2length".equals(s2)) {
                    current.durationText = this.getText();
                }
                else if ("e2filename".equals(s2)) {
                    current.filePath = this.getText();
                }
                else if ("e2tags".equals(s2)) {
                    current.details = this.getText();
                }
                else if ("e2filesize".equals(s2)) {
                    current.folder = this.getText();
                }
            }
            super.endElement(s, s2, s3);
        }
        catch (Exception ex) {
            // Any exception is logged and swallowed, so one bad element does not end the parse.
            EpgController.log(ex.toString(), false, false, false);
        }
    }

    @Override
    public final void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        super.startElement(s, s2, s3, attributes);
    }
}
