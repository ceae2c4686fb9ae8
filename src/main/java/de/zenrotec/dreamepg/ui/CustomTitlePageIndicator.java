package de.zenrotec.dreamepg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.viewpagerindicator.TitlePageIndicator;

/**
 * The app's title strip above its pagers: ViewPagerIndicator's {@link TitlePageIndicator} with larger titles on
 * tablets, a colour of its own for the selected title, extra room above the titles and a detail mode (in the
 * bottom sheet of the detail views, where the sheet's edge replaces the footer line).
 */
public class CustomTitlePageIndicator extends TitlePageIndicator {

    /**
     * Set while the view state is restored: until the fragment has started and put its pager back on the page, the
     * pager's scroll reports do not move the titles.
     */
    public boolean ignoreLayout;

    public boolean detailMode;
    public boolean tablet;
    public int additionalHeight;

    private final float density;
    private final float scaledDensity;
    private final float baseTopPadding;

    public CustomTitlePageIndicator(Context context) {
        this(context, null);
    }

    public CustomTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.baseTopPadding = this.topPadding;
    }

    /** Titles at 18sp on tablets, 15sp else. */
    public void setTablet(boolean tablet) {
        this.tablet = tablet;
        setTextSize((tablet ? 18 : 15) * this.scaledDensity);
    }

    /** In detail mode no footer line is drawn under the titles, only the marker of the selected one. */
    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
        invalidate();
    }

    /** Colour of the selected title and of its marker. */
    public void setCustomSelectedColor(int color) {
        setSelectedColor(color);
        this.paintFooterIndicator.setColor(color);
        invalidate();
    }

    /** Extra room above the titles, in dp. */
    public void setAdditionalHeight(int dp) {
        this.additionalHeight = dp;
        setTopPadding(this.baseTopPadding + dp * this.density);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (this.ignoreLayout) {
            if (this.pageChangeListener != null) {
                this.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            return;
        }
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        this.ignoreLayout = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.detailMode) {
            // The footer line is drawn transparent: only the titles and the marker remain
            int lineColor = this.paintFooterLine.getColor();
            this.paintFooterLine.setAlpha(0);
            super.onDraw(canvas);
            this.paintFooterLine.setColor(lineColor);
            return;
        }
        super.onDraw(canvas);
    }
}
