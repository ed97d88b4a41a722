/*
 * Lists SortModel rows in the filter choices' CheckedTextView layout, each checked from its
 * model's select flag. No click listener is attached here.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.SortModel;

/**
 * The sort orders of the sort tab; each selected one is checked. Taps are handled by the dialog's
 * list.
 */
public class SortElementAdapter extends ArrayAdapter<SortModel> {

    public SortElementAdapter(Context context, List<SortModel> sorts) {
        super(context, R.layout.filter_choice_row, sorts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of filter_choice_row must be a CheckedTextView. No check-mark drawable is set
        // here, so the layout's own one is shown.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.filter_choice_row, parent, false));
        SortModel sort = getItem(position);
        row.setText(sort.getLabel());
        // The checked state is set on every bind so a recycled row does not keep an earlier sort's
        // check.
        row.setChecked(sort.getSelect());
        return row;
    }
}
