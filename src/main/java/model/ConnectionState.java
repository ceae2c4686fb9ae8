package model;

/** How the receiver of the active profile answers (EpgController.getConnectionState): awake, or not reachable. */
public final class ConnectionState {
    /**
     * Two separate flags; this class does not keep them exclusive.
     */
    public boolean connected;
    public boolean failed;
}
