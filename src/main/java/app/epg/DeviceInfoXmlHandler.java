/*
 * SAX handler that turns an e2deviceinfo reply into NetworkConfig objects. startElement creates a
 * Credentials for each e2frontend, a ServiceInfo for each e2interface and a DiskInfo for each
 * e2hdd, adding them to the open NetworkConfig's interfaces, addresses and routes lists. It also
 * sets a flag on entering the frontends, network or hdds block. endElement uses those flags to
 * decide which object gets the collected text, and the first set flag wins, in the order
 * frontends, network, hdds.
 */
package app.epg;

import org.xml.sax.Attributes;

import app.model2.Credentials;
import app.model2.DiskInfo;
import app.model2.NetworkConfig;
import app.model2.ServiceInfo;

public final class DeviceInfoXmlHandler extends BaseXmlHandler {

    public boolean inFrontends = false;
    public Credentials frontend;
    public boolean inHdds = false;
    public DiskInfo hdd;
    public boolean inNetwork = false;
    public ServiceInfo netInterface;

    public DeviceInfoXmlHandler() {
        super("e2deviceinfo");
    }

    @Override
    public void createItem() {
        current = new NetworkConfig();
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        NetworkConfig networkConfiguration = (NetworkConfig) current;
        if (networkConfiguration != null) {
            // The frontend name is kept in user and the model in password.
            if (inFrontends) {
                if ("e2name".equals(localName)) {
                    frontend.user = getText();
                } else if ("e2model".equals(localName)) {
                    frontend.password = getText();
                }
            } else if (inNetwork) {
                // Interface name, MAC, IP and netmask go into name, reference, url and type; each
                // write needs an open interface, so values that come before any e2interface are
                // dropped.
                if ("e2name".equals(localName)) {
                    if (netInterface != null) {
                        netInterface.name = getText();
                    }
                } else if ("e2mac".equals(localName)) {
                    if (netInterface != null) {
                        netInterface.reference = getText();
                    }
                } else if ("e2ip".equals(localName)) {
                    if (netInterface != null) {
                        netInterface.url = getText();
                    }
                } else if ("e2dhcp".equals(localName)) {
                    if (netInterface != null) {
                        String dhcpSetting = getText();
                    }
                } else if ("e2gateway".equals(localName)) {
                    if (netInterface != null) {
                        String gatewaySetting = getText();
                    }
                } else if ("e2netmask".equals(localName)) {
                    if (netInterface != null) {
                        netInterface.type = getText();
                    }
                }
            } else if (inHdds) {
                // Disk capacity, model and free space go into name, path and size, and are skipped
                // while no e2hdd has opened.
                if ("e2capacity".equals(localName)) {
                    if (hdd != null) {
                        hdd.name = getText();
                    }
                } else if ("e2model".equals(localName)) {
                    if (hdd != null) {
                        hdd.path = getText();
                    }
                } else if ("e2free".equals(localName)) {
                    if (hdd != null) {
                        hdd.size = getText();
                    }
                }
            } else {
                // Top-level version tags fill the NetworkConfig: enigma version as hostname, image
                // version as gateway, web interface version as mask and device name as dns.
                if ("e2enigmaversion".equals(localName)) {
                    networkConfiguration.hostname = getText();
                } else if ("e2imageversion".equals(localName)) {
                    networkConfiguration.gateway = getText();
                } else if ("e2webifversion".equals(localName)) {
                    networkConfiguration.mask = getText();
                } else if ("e2fpversion".equals(localName)) {
                    String fpVersion = getText();
                } else if ("e2devicename".equals(localName)) {
                    networkConfiguration.dns = getText();
                }
            }

            // Block flags reset on their closing tag, so later top-level tags go to the
            // NetworkConfig again.
            if (localName.equals("e2frontends")) {
                inFrontends = false;
            } else if (localName.equals("e2hdds")) {
                inHdds = false;
            } else if (localName.equals("e2network")) {
                inNetwork = false;
            }
        }

        // Runs last, so the NetworkConfig is added to items only after its closing tag has been
        // handled here.
        super.endElement(uri, localName, name);
    }

    @Override
    public void startElement(String namespaceURI, String loc, String raw, Attributes attrs) {
        // The base call comes first, so an e2deviceinfo tag creates the NetworkConfig before any
        // nested element looks for it.
        super.startElement(namespaceURI, loc, raw, attrs);

        // Start inner tags
        if (loc.equals("e2frontend")) {
            // A frontend seen before any e2deviceinfo is created but attached to nothing.
            frontend = new Credentials();
            NetworkConfig networkConfiguration = (NetworkConfig) current;
            if (networkConfiguration != null) {
                networkConfiguration.interfaces.add(frontend);
            }
        } else if (loc.equals("e2frontends")) {
            inFrontends = true;
        } else if (loc.equals("e2interface")) {
            netInterface = new ServiceInfo();
            NetworkConfig networkConfiguration = (NetworkConfig) current;
            if (networkConfiguration != null) {
                networkConfiguration.addresses.add(netInterface);
            }
        } else if (loc.equals("e2network")) {
            inNetwork = true;
        } else if (loc.equals("e2hdd")) {
            hdd = new DiskInfo();
            NetworkConfig networkConfiguration = (NetworkConfig) current;
            if (networkConfiguration != null) {
                networkConfiguration.routes.add(hdd);
            }
        } else if (loc.equals("e2hdds")) {
            inHdds = true;
        }
    }
}
