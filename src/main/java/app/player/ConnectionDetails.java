package app.player;

/** What the player reports when a stream fails: the receiver, the stream's host and port, and the player settings. */
public final class ConnectionDetails {
    public boolean noReceiver;
    public String receiverName;
    public String receiverModel;
    public boolean connected;
    public boolean connectionOk;
    public int tuners;
    public int activeTimerCount;
    public Object connectionType;
    /**
     * These strings start empty. The others, such as streamHost and streamPort, start null until
     * set.
     */
    public String streamUrl = "";
    public String streamingHost = "";
    public String streamHost;
    public String streamPort;
    public boolean hostReachable;
    public String streamPassword = "";
    public String internalPassword = "";
    public String transcodePassword = "";
    public String playerType;
    public String channelName;
    public String deviceInfo;
    public int bufferSize;
    public int openGl;
    public int hardwareDecoder;
}
