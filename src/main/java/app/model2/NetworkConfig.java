package app.model2;

import java.util.ArrayList;
import java.util.Iterator;

public final class NetworkConfig {

    /**
     * The list fields are final, so callers add to these lists rather than replacing them.
     */
    public final ArrayList<Credentials> interfaces;
    public final ArrayList<ServiceInfo> addresses;
    public final ArrayList<DiskInfo> routes;
    public String hostname;
    public String dns;
    public String gateway;
    public String mask;

    public final ArrayList<ServiceInfo> getValidAddresses() {
        ArrayList<ServiceInfo> list = new ArrayList<>();
        Iterator it = addresses.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            ServiceInfo serviceInfo = (ServiceInfo) item;
            if (serviceInfo.url != null && !serviceInfo.url.equals("0.0.0.0")) {
                list.add(serviceInfo);
            }
        }
        return list;
    }

    public final ArrayList<DiskInfo> getRoutes() {
        return routes;
    }

    public NetworkConfig() {
        interfaces = new ArrayList<>();
        addresses = new ArrayList<>();
        routes = new ArrayList<>();
    }
}
