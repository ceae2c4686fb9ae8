package de.zenrotec.dreamplayer.exo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws the subtitle cues of ExoPlayer over the video: bitmap cues (DVB subtitles) where the cue places them, text cues
 * (teletext, CEA-608, WebVTT) centred above the bottom edge.
 */
public class SubtitleView extends View {

    private List<Cue> cues = Collections.emptyList();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(4f, 2f, 2f, Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
    }

    /** Shows these cues instead of the ones shown; null or empty clears the view. */
    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.<Cue>emptyList() : new ArrayList<>(cues);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float textBottom = getPaddingTop() + height * 0.92f;
        for (int i = cues.size() - 1; i >= 0; i--) {
            Cue cue = cues.get(i);
            if (cue.bitmap != null) {
                float cueWidth = cue.size != Cue.DIMEN_UNSET ? cue.size * width : cue.bitmap.getWidth();
                float cueHeight = cue.bitmapHeight != Cue.DIMEN_UNSET ? cue.bitmapHeight * height
                        : cueWidth * cue.bitmap.getHeight() / cue.bitmap.getWidth();
                float left = getPaddingLeft() + (cue.position != Cue.DIMEN_UNSET ? cue.position * width : (width - cueWidth) / 2);
                float top = getPaddingTop() + (cue.line != Cue.DIMEN_UNSET ? cue.line * height : height - cueHeight);
                if (cue.positionAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
                    left -= cueWidth / 2;
                } else if (cue.positionAnchor == Cue.ANCHOR_TYPE_END) {
                    left -= cueWidth;
                }
                if (cue.lineAnchor == Cue.ANCHOR_TYPE_MIDDLE) {
                    top -= cueHeight / 2;
                } else if (cue.lineAnchor == Cue.ANCHOR_TYPE_END) {
                    top -= cueHeight;
                }
                canvas.drawBitmap(cue.bitmap, null, new RectF(left, top, left + cueWidth, top + cueHeight), bitmapPaint);
            } else if (cue.text != null && cue.text.length() > 0) {
                String[] lines = cue.text.toString().split("\n");
                for (int l = lines.length - 1; l >= 0; l--) {
                    canvas.drawText(lines[l], getPaddingLeft() + width / 2f, textBottom, textPaint);
                    textBottom -= textPaint.getFontSpacing();
                }
            }
        }
    }
}
