/*
 * Shows or hides the two-line subtitle overlay for one subtitle event, changing views directly, so
 * it has to run on the UI thread. Blank text hides the overlay, but if a subtitle was shown less
 * than DELAY ms ago the hide is postponed and then skipped if a newer subtitle arrived meanwhile.
 * Non-blank text is placed by style and control-bar state, split at its first newline, sized by
 * BasePlayerActivity.computeSubtitleFontSize and styled with a background or a drop shadow. Each
 * shown subtitle stores its time in the activity's lastSubtitleTime, which later hides are
 * measured against.
 */
package app.player;

import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import de.zenrotec.dreamepg.premium.R;

public final class SubtitleUpdater implements Runnable {
    /**
     * Minimum time in milliseconds a subtitle stays on screen before a blank event may hide it.
     */
    private static final int DELAY = 4000;
    public final BasePlayerActivity activity;
    public final String text;
    /**
     * When set, every newline becomes a space, so the text always takes the single-line path.
     */
    public final boolean flattenNewlines;
    public final int subtitleStyle;
    public final boolean useBackground;
    public final boolean bold;

    public SubtitleUpdater(BasePlayerActivity activity, String text, boolean flattenNewlines, int subtitleStyle, boolean useBackground, boolean bold) {
        this.activity = activity;
        this.text = text;
        this.flattenNewlines = flattenNewlines;
        this.subtitleStyle = subtitleStyle;
        this.useBackground = useBackground;
        this.bold = bold;
    }

    @Override
    public void run() {
        String displayText = this.text;
        if (this.flattenNewlines) {
            displayText = displayText.replace("\n", " ");
        }
        if (displayText.trim().length() == 0) {
            // Hide delay: wait out what is left of DELAY. Example: last subtitle 1500 ms ago gives
            // a 2500 ms wait; if lastSubtitleTime is unchanged by then, 4000 ms have passed and
            // the overlay hides, otherwise a newer subtitle is showing and the hide is skipped.
            if (this.activity.lastSubtitleTime > 0 && new Date().getTime() - this.activity.lastSubtitleTime < DELAY) {
                this.activity.onSubtitle("Subtitles: Delaying hide");
                // new Handler() binds to the current thread's looper; the callback still switches
                // to the UI thread before touching views.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SubtitleUpdater.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (new Date().getTime() - SubtitleUpdater.this.activity.lastSubtitleTime >= DELAY) {
                                    SubtitleUpdater.this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.layoutSubtitles).setVisibility(8);
                                    SubtitleUpdater.this.activity.onSubtitle("Subtitles: Delaying hide finished");
                                    return;
                                }
                                SubtitleUpdater.this.activity.onSubtitle("Subtitles: Ignoring delayed hide");
                            }
                        });
                    }
                }, DELAY - (new Date().getTime() - this.activity.lastSubtitleTime));
                return;
            }
            // No recent subtitle, or none ever (lastSubtitleTime 0): hide at once; 8 is View.GONE.
            SubtitleUpdater.this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.layoutSubtitles).setVisibility(8);
            return;
        } else {
            // The top margin counts down from the screen height: 130 by default, 180 for styles 10
            // and 13, 120 for style 19, 370 more with the control bar shown and 100 more for two
            // lines. Example: height 1080, style 10, controls shown, two lines gives 1080 - 180 -
            // 370 - 100 = 430.
            int topMargin = this.activity.getScreenHeight() - 130;
            if (this.subtitleStyle == 10 || this.subtitleStyle == 13) {
                topMargin = this.activity.getScreenHeight() - 180;
            } else if (this.subtitleStyle == 19) {
                topMargin = this.activity.getScreenHeight() - 120;
            }
            if (this.activity.isControlBarShown()) {
                topMargin -= 370;
                this.activity.onControlsShown();
            }
            RelativeLayout.LayoutParams params;
            // Splits only at the first newline; any further newlines stay inside the second line.
            if (displayText.contains("\n")) {
                String text1 = displayText.substring(0, displayText.indexOf("\n"));
                String text2 = displayText.substring(displayText.indexOf("\n") + 1);
                // The container's existing params object is edited in place.
                params = (RelativeLayout.LayoutParams) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.layoutSubtitles).getLayoutParams();
                topMargin = topMargin - 100;
                // Each line is sized by its own length, with getScreenWidth passed as the height
                // threshold, so the two lines can differ in size.
                params.topMargin = topMargin;
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setText(text1);
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2)).setText(text2);
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setTextSize(BasePlayerActivity.computeSubtitleFontSize(this.activity, text1, this.subtitleStyle, this.activity.getScreenWidth()));
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2)).setTextSize(BasePlayerActivity.computeSubtitleFontSize(this.activity, text2, this.subtitleStyle, this.activity.getScreenWidth()));
                // Background mode drops the shadow; otherwise a black drop shadow (radius 2,
                // offset 4 and 2) is set and the background cleared, so switching the option
                // between events leaves no old styling behind.
                if (this.useBackground) {
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setBackground(this.activity.getResources().getDrawable(de.zenrotec.dreamepg.premium.R.drawable.subtitle_back));
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2)).setBackground(this.activity.getResources().getDrawable(de.zenrotec.dreamepg.premium.R.drawable.subtitle_back));
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setShadowLayer(0.0f, 0.0f, 0.0f, -1);
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2)).setShadowLayer(0.0f, 0.0f, 0.0f, -1);
                } else {
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setShadowLayer(2.0f, 4.0f, 2.0f, -16777216);
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2)).setShadowLayer(2.0f, 4.0f, 2.0f, -16777216);
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setBackground(null);
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2)).setBackground(null);
                }
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setTypeface(null, this.bold ? 1 : 0);
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2)).setTypeface(null, this.bold ? 1 : 0);
                // Lines and container become visible (0) only after text, size, style and typeface
                // (1 bold, 0 normal) are set.
                this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1).setVisibility(0);
                this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2).setVisibility(0);
                this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.layoutSubtitles).setVisibility(0);
            } else {
                params = (RelativeLayout.LayoutParams) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.layoutSubtitles).getLayoutParams();
                params.topMargin = topMargin;
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setText(displayText);
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setTextSize(BasePlayerActivity.computeSubtitleFontSize(this.activity, displayText, this.subtitleStyle, this.activity.getScreenWidth()));
                if (this.useBackground) {
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setShadowLayer(0.0f, 0.0f, 0.0f, -1);
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setBackground(this.activity.getResources().getDrawable(de.zenrotec.dreamepg.premium.R.drawable.subtitle_back));
                } else {
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setShadowLayer(2.0f, 4.0f, 2.0f, -16777216);
                    ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setBackground(null);
                }
                ((TextView) this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1)).setTypeface(null, this.bold ? 1 : 0);
                this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine1).setVisibility(0);
                // The second line is hidden so text from an earlier two-line subtitle does not
                // remain on screen.
                this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.textViewSubtitlesLine2).setVisibility(8);
                this.activity.findViewById(de.zenrotec.dreamepg.premium.R.id.layoutSubtitles).setVisibility(0);
            }
            // Recorded only for shown text, so blank events never extend the hide delay.
            this.activity.lastSubtitleTime = new Date().getTime();
        }
    }
}
