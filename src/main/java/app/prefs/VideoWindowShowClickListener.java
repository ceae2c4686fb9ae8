/*
 * View click handler that tells the held VideoWindow to play its previous service; the clicked
 * view itself is ignored.
 */
package app.prefs;

import android.view.View;

import de.zenrotec.dreamepg.VideoWindow;

public final class VideoWindowShowClickListener implements View.OnClickListener {
    public final VideoWindow videoWindow;

    public VideoWindowShowClickListener(VideoWindow videoWindow) {
        this.videoWindow = videoWindow;
    }

    @Override
    public void onClick(View view) {
        VideoWindow videoWindow = this.videoWindow;
        videoWindow.playPreviousService();
    }
}
