/*
 * SAX handler that turns an e2about reply into SourceInfo objects. The base class creates one
 * SourceInfo for each e2about element. startElement creates a tuner Credentials for each e2nim and
 * a DiskInfo for each e2hddinfo, attaches them to the current item, and sets flags that route the
 * end tags that follow. endElement stores the collected text in the tuner, the disk or the
 * SourceInfo according to those flags, then lets the base class add the finished item.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.model2.Credentials;
import app.model2.DiskInfo;
import app.model2.SourceInfo;

public final class AboutXmlHandler extends BaseXmlHandler {

    /**
     * True from the e2hddinfo start tag to its end tag; while set, the capacity, model and free
     * tags fill hdd.
     */
    public boolean inHddInfo = false;
    public DiskInfo hdd;
    /**
     * True inside e2tunerinfo; while set, the name and type tags fill the tuner created by the
     * latest e2nim.
     */
    public boolean inTunerInfo = false;
    public Credentials tuner;

    public AboutXmlHandler() {
        super("e2about");
    }

    @Override
    public void createItem() {
        current = new SourceInfo();
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        SourceInfo sourceInfo = (SourceInfo) current;
        if (sourceInfo != null) {
            // Tuner fields are reused as storage: the tuner name goes into user and its type into
            // password.
            if (inTunerInfo) {
                if ("name".equals(localName)) {
                    tuner.user = getText();
                } else if ("type".equals(localName)) {
                    tuner.password = getText();
                }
            } else if (inHddInfo) {
                // Disk values go into loosely matching fields: capacity into name, model into path
                // and free space into size.
                if ("capacity".equals(localName)) {
                    hdd.name = getText();
                } else if ("model".equals(localName)) {
                    hdd.path = getText();
                } else if ("free".equals(localName)) {
                    hdd.size = getText();
                }
            } else {
                // Outside the nested blocks, the web interface version is stored as name, the
                // model as url and the current service name as path.
                if ("e2enigmaversion".equals(localName)) {
                    String _enigmaVersion = getText();
                } else if ("e2imageversion".equals(localName)) {
                    String _imageVersion = getText();
                } else if ("e2webifversion".equals(localName)) {
                    sourceInfo.name = getText();
                } else if ("e2fpversion".equals(localName)) {
                    String _fpVersion = getText();
                } else if ("e2model".equals(localName)) {
                    sourceInfo.url = getText();
                } else if ("e2lanmac".equals(localName)) {
                    String _mac = getText();
                } else if ("e2landhcp".equals(localName)) {
                    String _dhcp = getText();
                } else if ("e2lanip".equals(localName)) {
                    String _ip = getText();
                } else if ("e2lanmask".equals(localName)) {
                    String _mask = getText();
                } else if ("e2langw".equals(localName)) {
                    String _gw = getText();
                } else if ("e2servicename".equals(localName)) {
                    sourceInfo.path = getText();
                } else if ("e2servicenamespace".equals(localName)) {
                    String _ns = getText();
                } else if ("e2serviceaspect".equals(localName)) {
                    String _aspect = getText();
                } else if ("e2serviceprovider".equals(localName)) {
                    String _provider = getText();
                } else if ("e2videowidth".equals(localName)) {
                    String _width = getText();
                } else if ("e2videoheight".equals(localName)) {
                    String _height = getText();
                } else if ("e2servicevideosize".equals(localName)) {
                    String _size = getText();
                } else if ("e2apid".equals(localName)) {
                    String _apid = getText();
                } else if ("e2vpid".equals(localName)) {
                    String _vpid = getText();
                } else if ("e2pcrpid".equals(localName)) {
                    String _pcrpid = getText();
                } else if ("e2pmtpid".equals(localName)) {
                    String _pmtpid = getText();
                } else if ("e2txtpid".equals(localName)) {
                    String _txtpid = getText();
                } else if ("e2tsid".equals(localName)) {
                    String _stid = getText();
                } else if ("e2onid".equals(localName)) {
                    String _onid = getText();
                } else if ("e2sid".equals(localName)) {
                    String _sid = getText();
                }
            }

            // The flags reset on their closing container tag, so tags after it go to the
            // SourceInfo again.
            if (localName.equals("e2tunerinfo")) {
                inTunerInfo = false;
            } else if (localName.equals("e2hddinfo")) {
                inHddInfo = false;
            }
        }

        // Runs last, so the base class adds the SourceInfo to items only after the closing e2about
        // tag has been handled here.
        super.endElement(uri, localName, name);
    }

    @Override
    public void startElement(String namespaceURI, String loc, String raw, Attributes attrs) {
        // The base call comes first: it resets the text buffer and, on an e2about tag, creates the
        // SourceInfo that nested elements attach to.
        super.startElement(namespaceURI, loc, raw, attrs);

        // Start inner tags
        if (loc.equals("e2nim")) {
            // Each e2nim gets a new tuner; if no SourceInfo is open yet, that tuner is filled but
            // not attached to anything.
            tuner = new Credentials();
            SourceInfo sourceInfo = (SourceInfo) current;
            if (sourceInfo != null) {
                sourceInfo.items.add(tuner);
            }
        } else if (loc.equals("e2tunerinfo")) {
            inTunerInfo = true;
        } else if (loc.equals("e2hddinfo")) {
            // Each e2hddinfo creates a new DiskInfo and adds it to children, while tuners go to
            // items.
            hdd = new DiskInfo();
            SourceInfo sourceInfo = (SourceInfo) current;
            if (sourceInfo != null) {
                sourceInfo.children.add(hdd);
            }
            inHddInfo = true;
        }
    }
}
