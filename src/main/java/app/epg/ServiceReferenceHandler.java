/*
 * Creates a ServiceEntry for each e2service element but reads only e2servicereference into it;
 * service names are ignored, and every end tag goes on to the base handler.
 */
package app.epg;

import app.model2.ServiceEntry;

public final class ServiceReferenceHandler extends BaseXmlHandler {
    public ServiceReferenceHandler() {
        super("e2service");
    }

    @Override
    public final void createItem() {
        this.current = new ServiceEntry();
    }

    @Override
    public final void endElement(final String s, final String s2, final String s3) {
        final ServiceEntry current = (ServiceEntry)this.current;
        if (current != null && "e2servicereference".equals(s2)) {
            current.setReference(this.getText());
        }
        super.endElement(s, s2, s3);
    }
}
