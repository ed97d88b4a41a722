// Stand-in for the recyclerview-animators library's SlideInUpAnimator (jp.wasabeef): the default
// item animations, with added items also sliding up from one item height below their place.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class SlideInUpAnimator extends DefaultItemAnimator {
    private final Map<View, Animator> slides = new HashMap<>();

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // The default animator first ends any earlier animation of this item, then queues the
        // fade-in; the start offset is set after that.
        boolean queued = super.animateAdd(holder);
        holder.itemView.setTranslationY(holder.itemView.getHeight());
        return queued;
    }

    /**
     * The slide runs beside the default fade-in, over the same add duration.
     */
    @Override
    public void onAddStarting(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        ObjectAnimator slide = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY(), 0f);
        slide.setDuration(getAddDuration());
        slides.put(view, slide);
        slide.start();
    }

    /**
     * However the add ends (finished or cut short), the item is left in its place.
     */
    @Override
    public void onAddFinished(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        Animator slide = slides.remove(view);
        if (slide != null) {
            slide.cancel();
        }
        view.setTranslationY(0f);
    }
}
