// Stand-in for ViewPagerIndicator's TitlePageIndicator (com.viewpagerindicator, not served here): the pages' titles in a strip, the current one centred.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows the titles of a ViewPager's pages: the current page's title centred and highlighted, its neighbours at the
 * sides, all sliding along as the pages are dragged; a footer line with a triangle under the centre title. A tap
 * on the left or right part goes to the previous or next page, a tap on the centre title is reported to the
 * {@link OnCenterItemClickListener}; dragging the strip drags the pager.
 */
public class TitlePageIndicator extends View implements PageIndicator {

    /** Told when the title in the centre is tapped. */
    public interface OnCenterItemClickListener {
        void onCenterItemClick(int position);
    }

    private static final float SELECTION_FADE_PERCENTAGE = 0.25f;
    private static final String EMPTY_TITLE = "";

    protected ViewPager viewPager;
    protected ViewPager.OnPageChangeListener pageChangeListener;
    protected OnCenterItemClickListener centerItemClickListener;
    /**
     * currentPage is not saved with the view's state in this stub. The library saves it and
     * restores it when the view is recreated.
     */
    protected int currentPage = -1;
    protected float pageOffset;
    protected int scrollState;

    protected final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paintFooterLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paintFooterIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Path path = new Path();
    protected final Rect bounds = new Rect();
    protected int colorText;
    protected int colorSelected;
    protected boolean boldText = true;
    protected float titlePadding;
    protected float topPadding;
    protected float clipPadding;
    protected float footerLineHeight;
    protected float footerIndicatorHeight;
    protected float footerPadding;

    private final int touchSlop;
    private float lastMotionX = -1;
    private int activePointerId = -1;
    private boolean isDragging;

    public TitlePageIndicator(Context context) {
        this(context, null, 0);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub reads no XML attributes; attrs and defStyle only go to View. The library takes its
     * colours, sizes, paddings and footer style from styled attributes. Here they are fixed
     * values, changed only through the setters.
     */
    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        colorText = 0xffaaaaaa;
        colorSelected = 0xff33b5e5;
        paintText.setTextSize(15 * scaled);
        titlePadding = 5 * density;
        topPadding = 7 * density;
        clipPadding = 4 * density;
        footerLineHeight = 2 * density;
        footerIndicatorHeight = 4 * density;
        footerPadding = 7 * density;
        paintFooterLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFooterLine.setStrokeWidth(footerLineHeight);
        paintFooterLine.setColor(0xff33b5e5);
        paintFooterIndicator.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFooterIndicator.setColor(0xff33b5e5);
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        centerItemClickListener = listener;
    }

    public int getSelectedColor() {
        return colorSelected;
    }

    public void setSelectedColor(int color) {
        colorSelected = color;
        invalidate();
    }

    public int getTextColor() {
        return colorText;
    }

    public void setTextColor(int color) {
        colorText = color;
        invalidate();
    }

    public void setFooterColor(int color) {
        paintFooterLine.setColor(color);
        paintFooterIndicator.setColor(color);
        invalidate();
    }

    public void setFooterLineHeight(float height) {
        footerLineHeight = height;
        paintFooterLine.setStrokeWidth(height);
        requestLayout();
    }

    public void setFooterIndicatorHeight(float height) {
        footerIndicatorHeight = height;
        requestLayout();
    }

    public void setSelectedBold(boolean bold) {
        boldText = bold;
        invalidate();
    }

    public float getTextSize() {
        return paintText.getTextSize();
    }

    public void setTextSize(float size) {
        paintText.setTextSize(size);
        requestLayout();
    }

    public void setTypeface(Typeface typeface) {
        paintText.setTypeface(typeface);
        requestLayout();
    }

    public void setTitlePadding(float padding) {
        titlePadding = padding;
        invalidate();
    }

    public void setTopPadding(float padding) {
        topPadding = padding;
        requestLayout();
    }

    public void setClipPadding(float padding) {
        clipPadding = padding;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view)
            return;
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (pageChangeListener != null)
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            pageOffset = 0;
            invalidate();
        }
        if (pageChangeListener != null)
            pageChangeListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (pageChangeListener != null)
            pageChangeListener.onPageScrollStateChanged(state);
    }

    protected CharSequence getTitle(int i) {
        CharSequence title = viewPager.getAdapter().getPageTitle(i);
        return title == null ? EMPTY_TITLE : title;
    }

    /** The bounds of page i's title, before clipping: titles lie one view width apart, the current one centred. */
    protected Rect calcBounds(int index, Paint paint) {
        Rect r = new Rect();
        CharSequence title = getTitle(index);
        r.right = (int) paint.measureText(title, 0, title.length());
        r.bottom = (int) (paint.descent() - paint.ascent());
        int width = getWidth();
        float center = width / 2f + (index - currentPage - pageOffset) * width;
        r.left = (int) (center - r.right / 2f);
        r.right += r.left;
        r.top = 0;
        r.bottom += r.top;
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null)
            return;
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0)
            return;
        if (currentPage == -1)
            currentPage = viewPager.getCurrentItem();
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        int left = 0;
        int width = getWidth();
        int height = getHeight();
        float leftClip = clipPadding;
        float rightClip = width - clipPadding;

        int page = currentPage;
        float offsetPercent = pageOffset;
        if (offsetPercent > 0.5f) {
            page += 1;
            offsetPercent = 1 - offsetPercent;
        }
        boolean currentSelected = offsetPercent <= SELECTION_FADE_PERCENTAGE;
        float selectedPercent = (SELECTION_FADE_PERCENTAGE - offsetPercent) / SELECTION_FADE_PERCENTAGE;

        Rect[] titleBounds = new Rect[count];
        for (int i = 0; i < count; i++)
            titleBounds[i] = calcBounds(i, paintText);

        // Keep the neighbours of the centred title inside the view, and off it
        if (page >= 0 && page < count) {
            Rect center = titleBounds[page];
            for (int i = page - 1; i >= 0; i--) {
                Rect b = titleBounds[i];
                if (b.left < leftClip) {
                    int w = b.width();
                    b.left = (int) leftClip;
                    b.right = b.left + w;
                    Rect right = titleBounds[i + 1];
                    if (b.right + titlePadding > right.left) {
                        b.left = (int) (right.left - w - titlePadding);
                        b.right = b.left + w;
                    }
                }
            }
            for (int i = page + 1; i < count; i++) {
                Rect b = titleBounds[i];
                if (b.right > rightClip) {
                    int w = b.width();
                    b.right = (int) rightClip;
                    b.left = b.right - w;
                    Rect leftRect = titleBounds[i - 1];
                    if (b.left - titlePadding < leftRect.right) {
                        b.left = (int) (leftRect.right + titlePadding);
                        b.right = b.left + w;
                    }
                }
            }
            if (center.left < leftClip || center.right > rightClip) {
                // a very long centred title stays readable from its start
                int w = center.width();
                center.left = Math.max((int) leftClip, Math.min(center.left, (int) rightClip - w));
                center.right = center.left + w;
            }
        }

        float baseline = topPadding - paintText.ascent();
        for (int i = 0; i < count; i++) {
            Rect b = titleBounds[i];
            if ((b.left > left && b.left < left + width) || (b.right > left && b.right < left + width)
                    || (b.left <= left && b.right >= left + width)) {
                boolean isCurrent = i == page;
                CharSequence title = getTitle(i);
                paintText.setFakeBoldText(isCurrent && currentSelected && boldText);
                paintText.setColor(colorText);
                if (isCurrent && currentSelected)
                    paintText.setAlpha(Color.alpha(colorText) - (int) (Color.alpha(colorText) * selectedPercent));
                canvas.drawText(title, 0, title.length(), b.left, baseline, paintText);
                if (isCurrent && currentSelected) {
                    paintText.setColor(colorSelected);
                    paintText.setAlpha((int) (Color.alpha(colorSelected) * selectedPercent));
                    canvas.drawText(title, 0, title.length(), b.left, baseline, paintText);
                }
            }
        }

        // Footer line and the triangle under the centre
        float footerLineY = height - footerLineHeight / 2f;
        path.reset();
        path.moveTo(0, footerLineY);
        path.lineTo(width, footerLineY);
        path.close();
        canvas.drawPath(path, paintFooterLine);

        // This stub always draws a triangle with the line at the bottom. The library's footer
        // indicator style can also be an underline or none, and the footer line can be placed at
        // the top.
        if (currentSelected && page >= 0 && page < count) {
            float triangleTop = height - footerLineHeight - footerIndicatorHeight;
            float centerX = width / 2f;
            path.reset();
            path.moveTo(centerX, triangleTop);
            path.lineTo(centerX + footerIndicatorHeight, height - footerLineHeight);
            path.lineTo(centerX - footerIndicatorHeight, height - footerLineHeight);
            path.close();
            paintFooterIndicator.setAlpha((int) (0xff * selectedPercent));
            canvas.drawPath(path, paintFooterIndicator);
            paintFooterIndicator.setAlpha(0xff);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (super.onTouchEvent(ev))
            return true;
        if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0)
            return false;

        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastMotionX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0)
                    break;
                float x = ev.getX(index);
                float deltaX = x - lastMotionX;
                if (!isDragging && Math.abs(deltaX) > touchSlop)
                    isDragging = true;
                if (isDragging) {
                    lastMotionX = x;
                    if (viewPager.isFakeDragging() || viewPager.beginFakeDrag())
                        viewPager.fakeDragBy(deltaX);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!isDragging) {
                    int count = viewPager.getAdapter().getCount();
                    int width = getWidth();
                    float halfWidth = width / 2f;
                    float sixthWidth = width / 6f;
                    float leftThird = halfWidth - sixthWidth;
                    float rightThird = halfWidth + sixthWidth;
                    float eventX = ev.getX();
                    if (eventX < leftThird) {
                        if (currentPage > 0) {
                            if (action != MotionEvent.ACTION_CANCEL)
                                viewPager.setCurrentItem(currentPage - 1);
                            return true;
                        }
                    } else if (eventX > rightThird) {
                        if (currentPage < count - 1) {
                            if (action != MotionEvent.ACTION_CANCEL)
                                viewPager.setCurrentItem(currentPage + 1);
                            return true;
                        }
                    } else if (centerItemClickListener != null && action != MotionEvent.ACTION_CANCEL) {
                        centerItemClickListener.onCenterItemClick(currentPage);
                    }
                }
                isDragging = false;
                activePointerId = -1;
                if (viewPager.isFakeDragging())
                    viewPager.endFakeDrag();
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                lastMotionX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = ev.getActionIndex();
                if (ev.getPointerId(pointerIndex) == activePointerId) {
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                int idx = ev.findPointerIndex(activePointerId);
                if (idx >= 0)
                    lastMotionX = ev.getX(idx);
                break;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        float height;
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            bounds.setEmpty();
            bounds.bottom = (int) (paintText.descent() - paintText.ascent());
            height = bounds.bottom - bounds.top + footerLineHeight + footerPadding + topPadding + footerIndicatorHeight;
        }
        setMeasuredDimension(measuredWidth, (int) Math.ceil(height));
    }
}
