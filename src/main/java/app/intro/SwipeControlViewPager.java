package app.intro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeControlViewPager extends ViewPager {
    public float lastTouchX;
    public boolean swipeRightEnabled = true;
    public boolean swipeLeftEnabled = true;

    public boolean swipeBlocked = false;

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns -1 for a rightward finger move, 1 for leftward, and 0 for ACTION_DOWN, no movement
     * or any other action. Distance is measured from the x of the last ACTION_DOWN only.
     */
    public final int getSwipeDirection(MotionEvent ev){
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            lastTouchX = ev.getX();
            return 0;
        }

        //if we are here, the user is doing something with his finger, hopefully swiping
        if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP){
            //if we managed to get here, we are doing some kind of a swipe

            float currentX = ev.getX(); //current x position of finger

            float diffX = currentX - lastTouchX;
            if(0 > Math.abs(diffX)) return 0; // ignore movements below the threshold

            if( diffX > 0 ){
                // swipe right
                return -1;
            } else if(diffX < 0){
              // swipe left
              return 1;
            }
        }
        return 0;
    }

    /**
     * swipeBlocked makes the snap-back run once per blocked gesture. Any event that is allowed
     * through clears it.
     */
    public final boolean shouldInterceptTouch(MotionEvent ev) {
        if(getSwipeDirection(ev) == -1 && swipeRightEnabled == false){
            if(!swipeBlocked) { // block only once until a swipe is allowed again
                swipeBlocked = true;
                //block it
                int oldPage = getCurrentItem();
                // Scrolls back to the current page's offset, e.g. page 2 on a 1080 px wide pager
                // scrolls to x = 2160.
                scrollTo(getWidth()*oldPage, getScrollY());
                setCurrentItem(oldPage);
            }
            return false;
        }
        if(getSwipeDirection(ev) == 1 && swipeLeftEnabled == false){
            if(!swipeBlocked) { // block only once until a swipe is allowed again
                swipeBlocked = true;
                //block it
                int oldPage = getCurrentItem();
                scrollTo(getWidth()*oldPage, getScrollY());
                setCurrentItem(oldPage);
            }
            return false;
        }

        swipeBlocked = false;
        return true;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both touch paths share this check, so a disabled direction is neither intercepted nor
        // handled. The && skips the superclass call when blocked.
        return shouldInterceptTouch(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        return shouldInterceptTouch(ev) && super.onTouchEvent(ev);
    }

    public void setSwipeLeftEnabled(boolean swipeLeftEnabled) {
        this.swipeLeftEnabled = swipeLeftEnabled;
    }

    public void setSwipeRightEnabled(boolean swipeRightEnabled) {
        this.swipeRightEnabled = swipeRightEnabled;
    }
}
