// Stand-in for the self-advancing pager (trinea AutoScrollViewPager), not served: moves to the next
// page every interval, back to the first after the last, and pauses while touched when asked to.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AutoScrollViewPager extends ViewPager {

    private long interval = 1500;
    private boolean autoScroll;
    private boolean stopScrollWhenTouch;
    private boolean borderAnimation = true;
    private Handler handler = new Handler();
    private Runnable scrollNext = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() != null ? getAdapter().getCount() : 0;
            if (count > 1) {
                int next = getCurrentItem() + 1;
                if (next == count) {
                    setCurrentItem(0, borderAnimation);
                } else {
                    setCurrentItem(next, true);
                }
            }
            handler.postDelayed(this, interval);
        }
    };

    /**
     * The library also offers a constructor taking only a Context; this stub does not.
     */
    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        autoScroll = true;
        handler.removeCallbacks(scrollNext);
        handler.postDelayed(scrollNext, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollNext);
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    // The stand-in keeps ViewPager's own page animation speed
    public void setScrollDurationFactor(double scrollFactor) {
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (stopScrollWhenTouch && autoScroll) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(scrollNext);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                handler.postDelayed(scrollNext, interval);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
