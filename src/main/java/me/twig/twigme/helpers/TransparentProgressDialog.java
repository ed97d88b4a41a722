/*
 * Builds its content in code. The constructor drops the title, makes the window background
 * transparent and puts the image in a frame layout. onStart starts an endless spin and onStop
 * clears it, so the animation runs only between those calls.
 */
package me.twig.twigme.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Busy indicator: a dialog without frame or title whose only content is the given image, turning
 * while the dialog shows.
 */
public class TransparentProgressDialog extends Dialog {

    private final ImageView imageView;

    public TransparentProgressDialog(Context context, int imageResId) {
        super(context);
        // requestWindowFeature has to run before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        imageView = new ImageView(context);
        imageView.setImageResource(imageResId);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pivot is at half the image's own width and height, so it turns about its centre: one
        // full turn per 1000 ms, linear, repeated without end.
        RotateAnimation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000);
        imageView.startAnimation(rotation);
    }

    @Override
    protected void onStop() {
        imageView.clearAnimation();
        super.onStop();
    }
}
