package scan;

import android.content.Context;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.DreamEpgConnection;
import app.core.EpgController;

/**
 * Probes one address of the local network for a set-top box (the setup wizard's receiver search). A box that is
 * found is added to the list of found hosts and announced as NETWORK_DEVICE_DISCOVERED.
 */
public final class IpPingableResult implements Callable<Boolean> {

    public final String host;
    public final List foundHosts;
    public final Context context;
    /** How long to wait for the address to answer, in seconds. */
    public final int timeoutSeconds;

    public IpPingableResult(String host, List foundHosts, Context context, int timeoutSeconds) {
        this.host = host;
        this.foundHosts = foundHosts;
        this.context = context;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public Boolean call() {
        try {
            InetAddress address = InetAddress.getByName(host);
            // The timeout is in milliseconds here, e.g. 2 seconds wait 2000 ms; an address that
            // doesn't answer is not asked whether it is a set-top box.
            if (!address.isReachable(timeoutSeconds * 1000))
                return Boolean.FALSE;
            if (!DreamEpgConnection.isSetTopBox(host, address, true))
                return Boolean.FALSE;
            // Locks the shared list itself, so whoever reads it while probes run must hold the
            // same lock.
            synchronized (foundHosts) {
                foundHosts.add(host);
            }
            EpgController.getOrCreateInstance(context).runTask(host, "NETWORK_DEVICE_DISCOVERED");
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }
}
