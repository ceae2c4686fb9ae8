/*
 * A named bouquet of services that loads its members lazily from the database on first access.
 * Each service goes into up to three lists: allServices receives every entry, services only the
 * first maxServices, and visibleServices the unflagged entries among those. The loaded flag, set
 * by addService and setServices, stops getServices from querying again; the title doubles as the
 * name and marks radio bouquets.
 */
package app.model2;

import app.core.EpgController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ServiceBouquet extends EpgEvent {

    /**
     * Bouquet title returned by getTitle and getName instead of the inherited title field.
     */
    public String title4;
    public final int maxServices;
    public int sortOrder;
    public boolean loaded = false;
    /**
     * Set by setTitle for titles starting with "Radio:" and never cleared there.
     */
    public boolean radio = false;
    public int count = 0;

    public final ArrayList<ServiceEntry> services;
    public final ArrayList<ServiceEntry> visibleServices;
    public final ArrayList<ServiceEntry> allServices;

    public ServiceBouquet(int maxCount) {
        maxServices = maxCount;
        services = new ArrayList<>();
        visibleServices = new ArrayList<>();
        allServices = new ArrayList<>();
    }

    @Override
    public final String getTitle() {
        return title4;
    }

    public final boolean isRadio() {
        return radio;
    }

    @Override
    public final void setTitle(final String title) {
        title4 = unescapeXml(title);
        if (title4.startsWith("Radio:")) {
            radio = true;
        }
    }


    /**
     * Stamps the bouquet title on capped entries; with maxServices 2 and three services, services
     * holds two while allServices holds three. Any exception, such as a null service, is logged
     * instead of thrown.
     */
    public final void addService(ServiceEntry svc) {
        try {
            loaded = true;
            if (services.size() < maxServices) {
                svc.bouquetRef = title4;
                services.add(svc);
                if (!svc.flagged2) {
                    visibleServices.add(svc);
                }
            }
            allServices.add(svc);
        } catch (Exception ex) {
            EpgController.logException("Error in addService", ex);
        }
    }

    public final void setServices(final List<ServiceEntry> serviceList) {
        loaded = true;
        // All three lists are cleared first so a reload replaces rather than appends; null entries
        // are skipped.
        services.clear();
        visibleServices.clear();
        allServices.clear();

        Iterator svcIterator = serviceList.iterator();
        while (svcIterator.hasNext()) {
            ServiceEntry svc = (ServiceEntry)svcIterator.next();
            if (svc != null) {
                addService(svc);
            }
        }
    }

    /**
     * Triggers loading, then compares references against the capped services list, not
     * allServices.
     */
    public final boolean containsService(ServiceEntry svc) {
        Iterator svcIterator = getServices().iterator();
        while (svcIterator.hasNext()) {
            ServiceEntry svc2 = (ServiceEntry)svcIterator.next();
            if (svc2.getReference().equals(svc.getReference())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position within visibleServices, so flagged and capped entries are not counted;
     * it does not trigger loading and gives -1 for null input, a null reference or no match.
     */
    public final int indexOfService(ServiceEntry svc) {
        if (svc != null) {
            Iterator svcIterator = visibleServices.iterator();
            int idx = 0;

            while (svcIterator.hasNext()) {
                Object svc2 = svcIterator.next();

                if (svc2 == null) {
                    EpgController.log("ERROR: svc was null", false, false, false);
                }
                ServiceEntry svc3 = (ServiceEntry) svc2;
                if (svc.getReference() == null) {
                    EpgController.log("ERROR: serviceref was null", false, false, false);
                    return -1;
                }
                if (svc3.getReference() == null) {
                    EpgController.log("ERROR: svcref was null", false, false, false);
                }

                // we have a match!
                if (svc.getReference().equals(svc3.getReference())) {
                    return idx;
                }
                idx += 1;
            }
        }
        return -1;
    }

    public final ArrayList<ServiceEntry> getServices() {
        // setServices marks the bouquet loaded even for an empty result, so the database is
        // queried at most once unless loaded is reset.
        if (!loaded) {
            loadServices();
        }
        return services;
    }

    public final ArrayList<ServiceEntry> getVisibleServices() {
        // Called only for its loading side effect.
        getServices();
        return visibleServices;
    }

    public final void loadServices() {
        EpgController.getInstance();
        String order = "pos";
        // Orders by position when isZapOrExtra is true, otherwise by row id.
        if (!EpgController.isZapOrExtra()) {
            order = "_id";
        }
        List svcList =
                EpgController.getInstance().database.getServices(0, false, order, this);
        setServices(svcList);
    }

    /** A bouquet's name is its title (the callers, e.g. the player's bouquet choice, ask for it by getName). */
    @Override
    public String getName() {
        return title4;
    }
}
