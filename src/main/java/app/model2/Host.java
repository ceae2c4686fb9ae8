/*
 * Describes a host entry with label, hostname and enabled, secure and reachable flags; the two
 * constructors fill id and hostname differently.
 */
package app.model2;

public final class Host {
    public String id;
    public String label;
    public boolean enabled;
    public String hostname;
    public boolean secure;
    public boolean reachable;

    public Host(final String label, final String hostname) {
        super();
        enabled = true;
        secure = false;
        reachable = false;
        id = "";
        this.label = label;
        // Removes a fixed local domain suffix wherever it appears in the hostname; a null hostname
        // stays null.
        this.hostname = hostname != null ? hostname.replace(".fritz.box", "") : hostname;
    }

    public final String getHostname() {
        // Replaces a null hostname with "" and stores it, so later reads also see the empty
        // string.
        if (hostname == null) {
            hostname = "";
        }
        return hostname;
    }

    public Host(final String labelName, final String labelVal, final String hostName, final boolean isEn) {
        super();
        enabled = true;
        secure = false;
        reachable = false;
        // This constructor takes the id directly and keeps the hostname unchanged.
        id = labelName;
        label = labelVal;
        hostname = hostName;
        enabled = isEn;
    }
}
