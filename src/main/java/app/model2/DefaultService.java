package app.model2;

/** Player settings remembered for one service (table default_services); -1 or null means not set. */
public final class DefaultService {

    public String serviceRef;
    public int aspect;
    public int audioTrack;
    public int subtitleTrack;
    public String player;
    public int hw;
    public int delay;

    /**
     * Values are stored as given; -1 and null pass through unchanged as "not set".
     */
    public DefaultService(String serviceRef, int aspect, int audioTrack, int subtitleTrack, String player, int hw, int delay) {
        this.serviceRef = serviceRef;
        this.aspect = aspect;
        this.audioTrack = audioTrack;
        this.subtitleTrack = subtitleTrack;
        this.player = player;
        this.hw = hw;
        this.delay = delay;
    }
}
