/*
 * SAX handler that reads a flat service list. It makes one ServiceBouquet for each e2service
 * element, tagged with the given index, using the service name as title and its reference also as
 * id.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.model2.ServiceBouquet;

public final class ServiceXmlHandler extends BaseXmlHandler {

    public final int index;

    public ServiceXmlHandler(int index) {
        super("e2service");
        this.index = index;
    }

    @Override
    public void createItem() {
        current = new ServiceBouquet(index);
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        ServiceBouquet bouquet = (ServiceBouquet) current;
        if (bouquet != null) {
            if ("e2servicename".equals(localName)) {
                bouquet.setTitle(getText());
            } else if ("e2servicereference".equals(localName)) {
                bouquet.reference = getText();
                bouquet.id = bouquet.reference;
            }
        }

        super.endElement(uri, localName, name);
    }

    /**
     * Adds nothing to the base behaviour, which resets the text and creates an item on each
     * e2service tag.
     */
    @Override
    public void startElement(String namespaceURI, String loc, String raw, Attributes attrs) {
        super.startElement(namespaceURI, loc, raw, attrs);
    }
}
