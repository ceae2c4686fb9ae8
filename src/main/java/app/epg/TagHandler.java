/*
 * Creates a TimerName for each e2tag element and stores that element's own text as its name before
 * passing the end tag to the base handler.
 */
package app.epg;

import app.model2.TimerName;

public final class TagHandler extends BaseXmlHandler {
    public TagHandler() {
        super("e2tag");
    }

    @Override
    public final void createItem() {
        this.current = new TimerName();
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        final TimerName current = (TimerName)this.current;
        if (current != null && "e2tag".equals(s2)) {
            current.name = this.getText();
        }
        super.endElement(s, s2, s3);
    }
}
