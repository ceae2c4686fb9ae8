package model;

/** The receiver of the active profile as DreamEpgConnection.getActiveDevice describes it. */
public final class ReceiverDevice {
    /**
     * A plain holder; each field stays null until it is set.
     */
    public String name;
    public String manufacturer;
    public String model;
}
