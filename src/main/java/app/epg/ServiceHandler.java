/*
 * Builds a ServiceEntry for each e2service element, setting its name from e2servicename and its
 * reference from e2servicereference through the entry's setters. Every end tag, matched or not, is
 * then passed to the base handler.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.model2.ServiceEntry;

public final class ServiceHandler extends BaseXmlHandler {
    public ServiceHandler() {
        super("e2service");
    }

    @Override
    public final void createItem() {
        this.current = new ServiceEntry();
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        final ServiceEntry current = (ServiceEntry)this.current;
        if (current != null) {
            if ("e2servicename".equals(s2)) {
                current.setName(this.getText());
            }
            else if ("e2servicereference".equals(s2)) {
                current.setReference(this.getText());
            }
        }
        super.endElement(s, s2, s3);
    }

    @Override
    public final void startElement(final String s, final String s2, final String s3, final Attributes attributes) {
        super.startElement(s, s2, s3, attributes);
    }
}
