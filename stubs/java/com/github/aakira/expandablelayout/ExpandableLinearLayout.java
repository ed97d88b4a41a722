// Stand-in for the expandable-layout library's ExpandableLinearLayout (com.github.aakira): a
// LinearLayout that starts closed and opens or closes its content with a height animation.
package com.github.aakira.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {
    private int duration = 300;
    private boolean expanded;
    // Shown share of the content height: 0 closed, 1 open.
    private float openFraction;
    private ValueAnimator animator;
    private ExpandableLayoutListenerAdapter listener;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Length of one open or close animation in milliseconds.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Opens a closed layout and closes an open one, also while an animation runs.
     */
    public void toggle() {
        expanded = !expanded;
        if (listener != null) {
            if (expanded) {
                listener.onPreOpen();
            } else {
                listener.onPreClose();
            }
        }
        animateTo(expanded ? 1f : 0f);
    }

    /**
     * Measures the content again, for after it has changed.
     */
    public void initLayout() {
        requestLayout();
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(openFraction, target);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                openFraction = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (openFraction < 1f) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * openFraction));
        }
    }
}
