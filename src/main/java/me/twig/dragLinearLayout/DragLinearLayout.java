package me.twig.dragLinearLayout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Vertical LinearLayout whose rows can be reordered by dragging. A long press on a row's drag
 * handle picks the row up; while the finger moves, the row follows it and trades places with a
 * neighbour whose middle it passes. Each trade changes the child order and is reported to the
 * OnViewSwapListener. Near the edges of the container ScrollView the drag scrolls it.
 */
public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        /**
         * firstView is the dragged row and secondView the row it traded places with, each with the
         * position it had before the trade.
         */
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private final int mLongPressTimeout;

    /**
     * Drag handle of each draggable row.
     */
    private final Map<View, View> mHandles = new WeakHashMap<>();
    private ScrollView mContainerScrollView;
    private OnViewSwapListener mSwapListener;

    /**
     * The row under the finger since the handle was pressed, and whether it has been picked up.
     */
    private View mCandidate;
    private boolean mDragging;
    private float mDownY;
    private float mLastY;
    /**
     * Finger y (in this layout) at which the dragged row would sit untranslated.
     */
    private float mStartY;

    private final Runnable mStartDrag = new Runnable() {
        @Override
        public void run() {
            if (mCandidate != null) {
                mDragging = true;
                mStartY = mDownY;
                mCandidate.setPressed(false);
                mCandidate.setAlpha(0.8f);
                mCandidate.setTranslationZ(8f);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            }
        }
    };

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setContainerScrollView(ScrollView scrollView) {
        mContainerScrollView = scrollView;
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        mSwapListener = listener;
    }

    /**
     * Makes child (a child of this layout) draggable by touching dragHandle, which may be the
     * child itself or a view inside it.
     */
    public void setViewDraggable(View child, View dragHandle) {
        mHandles.put(child, dragHandle);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mHandles.remove(child);
    }

    /**
     * The draggable row whose handle is under the point, or null.
     */
    private View rowAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            View handle = mHandles.get(child);
            if (handle == null) {
                continue;
            }
            float left = 0, top = 0;
            View view = handle;
            while (view != this && view != null) {
                left += view.getLeft() + view.getTranslationX() - (view == handle ? 0 : view.getScrollX());
                top += view.getTop() + view.getTranslationY() - (view == handle ? 0 : view.getScrollY());
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view == this && x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Sees every touch of the rows, also those a clickable row consumes; takes the touch over once
     * a row is picked up.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a touch no row consumed comes here from its start; keep it while a row may be picked up
        boolean handled = handleTouch(event);
        return handled || mCandidate != null || super.onTouchEvent(event);
    }

    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelDrag();
                mDownY = event.getY();
                mLastY = mDownY;
                mCandidate = rowAt(event.getX(), event.getY());
                if (mCandidate != null) {
                    mHandler.postDelayed(mStartDrag, mLongPressTimeout);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                mLastY = event.getY();
                if (mDragging) {
                    dragTo(mLastY);
                    scrollContainer();
                    return true;
                }
                if (Math.abs(mLastY - mDownY) > mTouchSlop) {
                    cancelDrag();
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = mDragging;
                cancelDrag();
                return wasDragging;
        }
        return mDragging;
    }

    private void dragTo(float y) {
        View dragged = mCandidate;
        dragged.setTranslationY(y - mStartY);
        float draggedMiddle = dragged.getTop() + dragged.getTranslationY() + dragged.getHeight() / 2f;
        int position = indexOfChild(dragged);
        View below = position + 1 < getChildCount() ? getChildAt(position + 1) : null;
        View above = position > 0 ? getChildAt(position - 1) : null;
        if (below != null && draggedMiddle > below.getTop() + below.getHeight() / 2f) {
            swap(dragged, position, below, position + 1);
        } else if (above != null && draggedMiddle < above.getTop() + above.getHeight() / 2f) {
            swap(dragged, position, above, position - 1);
        }
    }

    /**
     * The dragged row takes the other row's position. Both are moved to their new places at once,
     * so a following move compares against the new order.
     */
    private void swap(View dragged, int draggedPosition, View other, int otherPosition) {
        float draggedTop = dragged.getTop();
        float otherTop = other.getTop();
        View handle = mHandles.get(dragged);
        removeViewAt(draggedPosition);
        addView(dragged, otherPosition);
        mHandles.put(dragged, handle);
        int shift;
        if (otherPosition > draggedPosition) {
            // the other row moves up into the dragged row's place, the dragged row below it
            shift = other.getHeight() + (int) (otherTop - draggedTop - dragged.getHeight());
            other.offsetTopAndBottom((int) (draggedTop - otherTop));
        } else {
            // the dragged row moves up into the other row's place, the other row below it
            shift = (int) (otherTop - draggedTop);
            other.offsetTopAndBottom(dragged.getHeight() + (int) (draggedTop - otherTop - other.getHeight()));
        }
        dragged.offsetTopAndBottom(shift);
        mStartY += shift;
        dragged.setTranslationY(mLastY - mStartY);
        if (mSwapListener != null) {
            mSwapListener.onSwap(dragged, draggedPosition, other, otherPosition);
        }
    }

    private void scrollContainer() {
        if (mContainerScrollView == null) {
            return;
        }
        int edge = mContainerScrollView.getHeight() / 8;
        float yInContainer = mLastY + getTop() - mContainerScrollView.getScrollY();
        if (yInContainer < edge) {
            mContainerScrollView.smoothScrollBy(0, -edge / 4);
        } else if (yInContainer > mContainerScrollView.getHeight() - edge) {
            mContainerScrollView.smoothScrollBy(0, edge / 4);
        }
    }

    private void cancelDrag() {
        mHandler.removeCallbacks(mStartDrag);
        if (mDragging && mCandidate != null) {
            mCandidate.setTranslationY(0);
            mCandidate.setAlpha(1f);
            mCandidate.setTranslationZ(0f);
            requestLayout();
        }
        mDragging = false;
        mCandidate = null;
    }
}
