/*
 * Draws each FilterModel as a row: a bold label and a highlight colour when the section's select
 * flag is set, and a badge with the number of its selected choices. The count is recomputed from
 * the section's elements on every bind.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.FilterElementsModel;
import me.twig.twigme.models.FilterModel;

/**
 * The sections of the filter dialog. The open section is highlighted, and a section shows how many
 * of its choices are selected (which also sets its hasInnerSelected flag).
 */
public class FilterSectionsListAdapter extends ArrayAdapter<FilterModel> {

    public FilterSectionsListAdapter(Context context, List<FilterModel> sections) {
        super(context, R.layout.filter_section_row, sections);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Typeface and background are set in both states because a recycled row could still carry
        // an earlier section's highlight; 0 is a transparent colour.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.filter_section_row, parent, false);
        FilterModel section = getItem(position);
        TextView label = (TextView) row.findViewById(R.id.txtSectionLabel);
        TextView count = (TextView) row.findViewById(R.id.txtSectionCount);
        label.setText(section.getLabel());
        label.setTypeface(section.getSelect() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        row.setBackgroundColor(section.getSelect() ? ContextCompat.getColor(getContext(), R.color.filterSectionSelected) : 0);
        // A null element list counts as 0, and null elements are skipped. Example: three choices
        // with two selected show "2"; with none selected the badge is hidden.
        int selected = 0;
        if (section.getFilterElements() != null) {
            for (FilterElementsModel element : section.getFilterElements()) {
                if (element != null && element.getSelect()) {
                    selected++;
                }
            }
        }
        // The flag is written while the row is drawn, so it matches the selection as of this
        // section's last bind.
        section.setHasInnerSelected(selected > 0);
        count.setText(String.valueOf(selected));
        count.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
        return row;
    }
}
