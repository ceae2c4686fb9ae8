package app.player;

import app.core.EpgController;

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

    /** Whether the players log their debug lines: the app's logging setting. */
    default boolean isLoggingEnabled() {
        return EpgController.debugMode;
    }

}
