/*
 * Reads tuner signal values from an e2frontendstatus element into a Progress: e2snr goes to
 * current, e2ber to total and e2acg to percent. Each is parsed as an integer after percent signs
 * and surrounding spaces are removed.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.model2.Progress;

public final class FrontendStatusHandler extends BaseXmlHandler {
    public FrontendStatusHandler() {
        super("e2frontendstatus");
    }

    @Override
    public final void createItem() {
        this.current = new Progress();
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        final Progress current = (Progress)this.current;
        if (current != null) {
            if ("e2snr".equals(s2)) {
                final String text = this.getText();
                try {
                    // For example "75 %" becomes "75 " and then 75; any value that still fails to
                    // parse is stored as 0.
                    current.current = Integer.parseInt(text.replace("%", "").trim());
                }
                catch (Exception ex) {
                    current.current = 0;
                }
            }
            else if ("e2ber".equals(s2)) {
                final String text2 = this.getText();
                try {
                    current.total = Integer.parseInt(text2.replace("%", "").trim());
                }
                catch (Exception ex2) {
                    current.total = 0;
                }
            }
            else if ("e2acg".equals(s2)) {
                final String text3 = this.getText();
                try {
                    current.percent = Integer.parseInt(text3.replace("%", "").trim());
                }
                catch (Exception ex3) {
                    current.percent = 0;
                }
            }
        }
        // Every end tag is passed on to the base handler, even when no item is open.
        super.endElement(s, s2, s3);
    }

    @Override
    public final void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        super.startElement(s, s2, s3, attributes);
    }
}
