/*
 * SAX handler that builds one ServiceBouquet for each e2bouquet element, each tagged with the
 * index passed in. Service name and reference tags fill the bouquet itself until e2servicelist
 * opens. After that they fill the current ServiceEntry, which is added to the bouquet at the
 * e2service end tag only if it has a reference.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

public final class BouquetXmlHandler extends BaseXmlHandler {

    public final int bouquetIndex;
    public boolean inServiceList = false;
    public ServiceEntry service;

    public BouquetXmlHandler(int bouquetIndex) {
        super("e2bouquet");
        this.bouquetIndex = bouquetIndex;
    }

    @Override
    public void createItem() {
        current = new ServiceBouquet(bouquetIndex);
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        ServiceBouquet bouquet = (ServiceBouquet) current;
        if (bouquet != null) {
            if ("e2service".equals(localName)) {
                if (service.getReference() != null) {
                    bouquet.addService(service);
                }
            } else if ("e2servicename".equals(localName)) {
                if (inServiceList) {
                    service.setName(getText());
                } else {
                    bouquet.setTitle(getText());
                }
            } else if ("e2servicereference".equals(localName)) {
                if (inServiceList) {
                    service.setReference(getText());
                } else {
                    bouquet.reference = getText();
                    // The bouquet reference also serves as its id.
                    bouquet.id = bouquet.reference;
                }
            } else if (localName.equals("e2servicelist")) {
                inServiceList = false;
            }
        }

        super.endElement(uri, localName, name);
        // Clearing current after the base class has stored the bouquet means tags between bouquets
        // are ignored rather than overwriting the finished one.
        if (tagName.equals(localName)) current = null;
    }

    @Override
    public void startElement(String namespaceURI, String loc, String raw, Attributes attrs) {
        super.startElement(namespaceURI, loc, raw, attrs);

        if (loc.equals("e2service")) {
            // A new entry for each e2service keeps each service's name and reference separate.
            service = new ServiceEntry();
        } else if (loc.equals("e2servicelist")) {
            inServiceList = true;
        }
    }
}
