package app.player;

/** The player as the media notification drives it: its state and the play/pause actions. */
public interface NotificationContext {
    boolean isPlaying();

    void pause();

    /**
     * Starts or continues playback; AbstractMediaPlayer maps this to resume().
     */
    void start();
}
