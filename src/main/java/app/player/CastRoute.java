package app.player;

/** An Android TV device running the companion app, that streams can be sent to: its name and address. */
public final class CastRoute {
    public final String name;
    public final String address;
    public boolean connected;

    public CastRoute(String name, String address, boolean connected) {
        this.name = name;
        this.address = address;
        this.connected = connected;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // Only the name is returned, so lists and spinners of routes display names.
        return name;
    }
}
