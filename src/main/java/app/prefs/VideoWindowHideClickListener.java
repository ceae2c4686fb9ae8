/*
 * View click handler that tells the held VideoWindow to play its next service; the clicked view
 * itself is ignored.
 */
package app.prefs;

import android.view.View;

import de.zenrotec.dreamepg.VideoWindow;

public final class VideoWindowHideClickListener implements View.OnClickListener {
    public final VideoWindow videoWindow;

    public VideoWindowHideClickListener(VideoWindow videoWindow) {
        this.videoWindow = videoWindow;
    }

    @Override
    public void onClick(View view) {
        VideoWindow videoWindow = this.videoWindow;
        videoWindow.playNextService();
    }
}
