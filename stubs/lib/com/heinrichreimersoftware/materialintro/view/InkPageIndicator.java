// Stand-in for material-intro's InkPageIndicator (com.heinrichreimersoftware.materialintro, not served here): one dot per page, the selected dot follows the pager.
package com.heinrichreimersoftware.materialintro.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.intro.HideIndicatorListener;
import app.intro.IndicatorAnimationListener;

/**
 * Draws a dot for each page of a ViewPager. While the pages are dragged the selected dot moves with them; when a
 * page is selected the dot runs to it, leaving an ink trail between the old and the new dot until it arrives.
 * The animation's listeners are the library's own, kept in the tree as {@link IndicatorAnimationListener} (which
 * sets {@link #u}) and {@link HideIndicatorListener} (which calls {@link #c()} and clears {@link #B}).
 */
public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int DEFAULT_UNSELECTED_COLOR = 0x80ffffff;
    private static final int DEFAULT_SELECTED_COLOR = Color.WHITE;
    private static final long ANIMATION_DURATION = 350;

    /** selectedDotInPosition: the selected dot sits on its page's dot (false while it runs to it). */
    public boolean u = true;
    /** pageChanging: a page-change animation is running; dragging does not move the dot meanwhile. */
    public boolean B = false;

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float dotDiameter;
    private final float gap;

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private int pageCount;
    private int currentPage;
    private int previousPage;
    private float selectedDotX;
    private float trailStartX;
    private ValueAnimator moveAnimator;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updatePageCount();
        }
    };

    public InkPageIndicator(Context context) {
        this(context, null, 0);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes only reach View here: dot size, gap, colours and timing are fixed, whereas
     * the library reads them from the layout.
     */
    public InkPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        dotDiameter = 8 * density;
        gap = 12 * density;
        unselectedPaint.setColor(DEFAULT_UNSELECTED_COLOR);
        selectedPaint.setColor(DEFAULT_SELECTED_COLOR);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                observeAdapter(newAdapter);
            }
        });
        observeAdapter(viewPager.getAdapter());
        currentPage = viewPager.getCurrentItem();
        c();
    }

    public void setPageIndicatorColor(int color) {
        unselectedPaint.setColor(color);
        invalidate();
    }

    public int getPageIndicatorColor() {
        return unselectedPaint.getColor();
    }

    public void setCurrentPageIndicatorColor(int color) {
        selectedPaint.setColor(color);
        invalidate();
    }

    public int getCurrentPageIndicatorColor() {
        return selectedPaint.getColor();
    }

    /** resetState: puts the selected dot on the current page's dot, with no trail. */
    public void c() {
        if (moveAnimator == null || !moveAnimator.isRunning()) {
            selectedDotX = dotCenterX(currentPage);
            trailStartX = selectedDotX;
            u = true;
        }
        invalidate();
    }

    private void observeAdapter(PagerAdapter adapter) {
        if (observedAdapter != null)
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        observedAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataSetObserver);
        updatePageCount();
    }

    private void updatePageCount() {
        int count = observedAdapter != null ? observedAdapter.getCount() : 0;
        if (count != pageCount) {
            pageCount = count;
            requestLayout();
        }
        if (currentPage >= pageCount)
            currentPage = Math.max(0, pageCount - 1);
        c();
    }

    private float dotCenterX(int page) {
        float total = pageCount * dotDiameter + Math.max(0, pageCount - 1) * gap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + Math.max(0, (contentWidth - total) / 2);
        return left + dotDiameter / 2 + page * (dotDiameter + gap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + pageCount * dotDiameter + Math.max(0, pageCount - 1) * gap);
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + dotDiameter);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        c();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0)
            return;
        float radius = dotDiameter / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < pageCount; i++)
            canvas.drawCircle(dotCenterX(i), cy, radius, unselectedPaint);
        if (!u) {
            // the ink trail from the dot that was left to where the selected dot is now
            rect.set(Math.min(trailStartX, selectedDotX) - radius, cy - radius,
                    Math.max(trailStartX, selectedDotX) + radius, cy + radius);
            // A straight round-ended bar here; the library draws a curved ink joint between the
            // dots.
            canvas.drawRoundRect(rect, radius, radius, unselectedPaint);
        }
        canvas.drawCircle(selectedDotX, cy, radius, selectedPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (B || pageCount <= 0)
            return;
        float from = dotCenterX(position);
        float to = position + 1 < pageCount ? dotCenterX(position + 1) : from;
        selectedDotX = from + (to - from) * positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        previousPage = currentPage;
        currentPage = position;
        if (pageCount <= 0 || getWidth() == 0) {
            c();
            return;
        }
        float startX = selectedDotX;
        if (moveAnimator != null)
            moveAnimator.cancel();
        B = true;
        trailStartX = dotCenterX(previousPage);
        moveAnimator = ValueAnimator.ofFloat(startX, dotCenterX(position));
        moveAnimator.setDuration(ANIMATION_DURATION);
        moveAnimator.setInterpolator(new DecelerateInterpolator());
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                selectedDotX = (Float) animation.getAnimatedValue();
                // the trail retreats behind the dot in the second half of the run
                float fraction = animation.getAnimatedFraction();
                if (fraction > 0.5f) {
                    float start = dotCenterX(previousPage);
                    trailStartX = start + (selectedDotX - start) * (fraction - 0.5f) * 2;
                }
                invalidate();
            }
        });
        moveAnimator.addListener(new IndicatorAnimationListener(this));
        moveAnimator.addListener(new HideIndicatorListener(this));
        moveAnimator.start();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
