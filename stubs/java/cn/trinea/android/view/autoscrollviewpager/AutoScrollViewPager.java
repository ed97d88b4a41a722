// Stand-in for the AutoScrollViewPager library's view (cn.trinea.android.view.autoscrollviewpager):
// a ViewPager that moves to the next page every interval, back to the first after the last.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 1500;
    private boolean autoScrolling;
    private boolean stopScrollWhenTouch = true;
    private boolean stoppedByTouch;
    private boolean borderAnimation = true;
    private double scrollDurationFactor = 1.0;
    private FactorScroller scroller;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            scrollToNextPage();
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        installScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * Time between two automatic page moves, in milliseconds.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        autoScrolling = true;
        handler.removeCallbacks(advance);
        handler.postDelayed(advance, interval);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(advance);
    }

    /**
     * When true, automatic moves pause while the pager is touched and go on after.
     */
    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    /**
     * How many times longer an automatic page slide takes than a normal one.
     */
    public void setScrollDurationFactor(double scrollDurationFactor) {
        this.scrollDurationFactor = scrollDurationFactor;
    }

    /**
     * Whether the move from the last page back to the first slides (true) or jumps (false).
     */
    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    private void scrollToNextPage() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int count = adapter.getCount();
        int next = getCurrentItem() + 1;
        boolean smooth = next < count || borderAnimation;
        if (scroller != null) {
            scroller.factor = scrollDurationFactor;
        }
        setCurrentItem(next % count, smooth);
        if (scroller != null) {
            scroller.factor = 1.0;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && autoScrolling) {
                stoppedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScrolling) {
            startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The schedule stays set, so moves go on once the pager is attached again.
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    /**
     * Puts a scroller that can stretch slide times in place of the pager's own. If the pager's
     * field can't be reached, slides keep their normal length.
     */
    private void installScroller() {
        try {
            Interpolator interpolator = null;
            try {
                Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                interpolator = (Interpolator) interpolatorField.get(null);
            } catch (Exception e) {
                // The scroller's default interpolator is used.
            }
            FactorScroller factorScroller = new FactorScroller(getContext(), interpolator);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, factorScroller);
            scroller = factorScroller;
        } catch (Exception e) {
            scroller = null;
        }
    }

    private static class FactorScroller extends Scroller {
        double factor = 1.0;

        FactorScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
