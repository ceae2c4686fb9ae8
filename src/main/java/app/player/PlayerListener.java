package app.player;

public interface PlayerListener {
    void onEvent(PlayerEvent event);
    void onPlay();
    void onBuffering();
    boolean isPlaying();
    void onEnd();
    void onScale(float videoScale);
    void onSubtitle(String subtitles);
    void onProgress(int percent);
    void error(String errorMessage);
    void onLog(String message);

}
