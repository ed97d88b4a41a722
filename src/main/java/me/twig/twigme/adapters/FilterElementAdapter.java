/*
 * Binds each FilterElementsModel to a CheckedTextView row and picks a radio or a multiple-choice
 * indicator from the element's type. The selection state lives in the models themselves, in the
 * list the caller passed in. A tap changes their select flags, reports every change through the
 * callback and then redraws. Set the callback before the user can tap, or changes are applied
 * without being reported.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.FilterElementsModel;

/**
 * The choices of one filter section. A tap on a "CheckBox" choice turns it on or off; a tap on a
 * "Radio" choice turns it on and the section's other radio choices off (an on radio stays on).
 * Every change is reported to the callback, a selection with checkDuplicate set.
 */
public class FilterElementAdapter extends BaseAdapter {

    public interface FilterElementClickListener {
        /**
         * As called from report, selected and checkDuplicate always carry the same value.
         */
        void onFilterElementClickListener(FilterElementsModel currFilterElementModel, boolean selected, boolean checkDuplicate);
    }

    private final Context context;
    private final ArrayList<FilterElementsModel> elements;
    /**
     * While null, taps still change the models but nothing is reported.
     */
    private FilterElementClickListener callback;

    public FilterElementAdapter(Context context, ArrayList<FilterElementsModel> elements) {
        this.context = context;
        this.elements = elements;
    }

    public void setCallback(FilterElementClickListener callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return elements == null ? 0 : elements.size();
    }

    @Override
    public FilterElementsModel getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // filter_choice_row's root must be a CheckedTextView, or this cast fails.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.filter_choice_row, parent, false));
        FilterElementsModel element = getItem(position);
        // The indicator is resolved from the theme on every bind because a recycled row may last
        // have shown the other type.
        TypedValue checkMark = new TypedValue();
        context.getTheme().resolveAttribute(isRadio(element) ? android.R.attr.listChoiceIndicatorSingle
                : android.R.attr.listChoiceIndicatorMultiple, checkMark, true);
        row.setCheckMarkDrawable(checkMark.resourceId);
        row.setText(element.getElementLabel());
        row.setChecked(element.getSelect());
        // The listener is replaced on every bind. It looks the item up again at tap time, so it
        // acts on whatever sits at that position then.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onElementTapped(getItem(position));
            }
        });
        return row;
    }

    private static boolean isRadio(FilterElementsModel element) {
        // The comparison ignores case. Any other type, including null, is handled as a checkbox.
        return "Radio".equalsIgnoreCase(element.getType());
    }

    private void onElementTapped(FilterElementsModel element) {
        boolean selected;
        if (isRadio(element)) {
            // Tapping a radio that is already on returns at once, with no change and no report.
            if (element.getSelect()) {
                return;
            }
            // Scans the whole list, not only neighbours. Example: radios A (on) and B (off) and
            // checkbox C (on); tapping B reports A with (false, false), then B with (true, true),
            // and leaves C alone.
            for (FilterElementsModel other : elements) {
                if (other != element && isRadio(other) && other.getSelect()) {
                    other.setSelect(false);
                    report(other, false);
                }
            }
            selected = true;
        } else {
            // A checkbox simply toggles.
            selected = !element.getSelect();
        }
        element.setSelect(selected);
        report(element, selected);
        // Redraws so every changed indicator, including the deselected radios, shows its new
        // state.
        notifyDataSetChanged();
    }

    private void report(FilterElementsModel element, boolean selected) {
        if (callback != null) {
            callback.onFilterElementClickListener(element, selected, selected);
        }
    }
}
