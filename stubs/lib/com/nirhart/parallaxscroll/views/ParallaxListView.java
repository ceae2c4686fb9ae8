// Stand-in for ParallaxScroll's ParallaxListView (com.nirhart.parallaxscroll, not served here): a ListView whose header scrolls slower than the list.
package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/** A ListView with a parallaxed header: the header moves at a fraction of the scroll speed and fades out. */
public class ParallaxListView extends ListView {

    /**
     * Fixed in this stub; the library also reads the parallax factor from the layout's attributes.
     */
    private static final float PARALLAX_FACTOR = 1.9f;

    private View parallaxedHeader;
    private OnScrollListener userScrollListener;

    public ParallaxListView(Context context) {
        super(context);
        init();
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null)
                    userScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                parallaxScroll();
                if (userScrollListener != null)
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /** Adds the view as the list's first header; it scrolls with parallax. */
    public void addParallaxedHeaderView(View v) {
        addParallaxedHeaderView(v, null, true);
    }

    public void addParallaxedHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        parallaxedHeader = v;
    }

    /** The list keeps its own scroll listener for the parallax; this one is called from it. */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    private void parallaxScroll() {
        if (parallaxedHeader == null)
            return;
        if (getChildCount() > 0 && getFirstVisiblePosition() == 0 && getChildAt(0) == parallaxedHeader) {
            float top = -parallaxedHeader.getTop();
            parallaxedHeader.setTranslationY(top - top / PARALLAX_FACTOR);
            int height = parallaxedHeader.getHeight();
            parallaxedHeader.setAlpha(height > 0 ? Math.max(0f, 1f - top / height) : 1f);
        } else {
            parallaxedHeader.setTranslationY(0);
            parallaxedHeader.setAlpha(1f);
        }
    }
}
