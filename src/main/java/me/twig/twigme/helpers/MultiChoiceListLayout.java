package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * List of CheckBoxes, one per choice, each tagged with the value it stands for. Its value is the
 * tags of the checked boxes. Enabling or disabling the layout does the same to every box, also to
 * boxes added later.
 */
public class MultiChoiceListLayout extends LinearLayout {

    public MultiChoiceListLayout(Context context) {
        super(context);
    }

    public MultiChoiceListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        child.setEnabled(isEnabled());
        super.addView(child, index, params);
    }

    /**
     * The tags (as text) of the checked boxes, in list order; a box without a tag gives its text.
     */
    public List<String> getCheckedValues() {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CheckBox && ((CheckBox) child).isChecked()) {
                Object tag = child.getTag();
                values.add(tag != null ? tag.toString() : ((CheckBox) child).getText().toString());
            }
        }
        return values;
    }
}
