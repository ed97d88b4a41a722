/*
 * An ArrayAdapter of search suggestions whose own filter decides what the drop-down shows. The
 * constructor copies the suggestions twice: one copy is the adapter's shown contents, which each
 * filter run replaces, and the other is a fixed source that every run filters. Because of this,
 * narrowing the text and then widening it brings entries back. Picking a suggestion puts its title
 * in the field, or empty text when it has none.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.twig.twigme.models.SearchSuggestionModel;

/**
 * Suggestions of an auto-complete field, shown by their title. Entries of a local list are matched
 * against the typed text here (case-insensitive, anywhere in the title); suggestions that came
 * from the server were matched there and all stay offered.
 */
public class AutoCompleteTextViewAdapter extends ArrayAdapter<SearchSuggestionModel> {

    /**
     * Fixed source list, never changed after construction, while the shown list may shrink to a
     * subset of it.
     */
    private final List<SearchSuggestionModel> suggestions;
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null or all-space constraint becomes the empty query, which keeps every
            // suggestion. For example "  Pune" becomes "pune" and matches a title "Near Pune
            // Station".
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            List<SearchSuggestionModel> matches = new ArrayList<>();
            for (SearchSuggestionModel suggestion : suggestions) {
                // Non-local suggestions pass whatever the query; a local one without a title fails
                // any non-empty query.
                if (!suggestion.isLocalList() || query.isEmpty()
                        || (suggestion.getTitle() != null && suggestion.getTitle().toLowerCase(Locale.getDefault()).contains(query))) {
                    matches.add(suggestion);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Turning notification off stops clear and addAll from each redrawing; the single
            // notifyDataSetChanged then redraws once and turns notify-on-change back on.
            setNotifyOnChange(false);
            clear();
            addAll((List<SearchSuggestionModel>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String title = ((SearchSuggestionModel) resultValue).getTitle();
            return title != null ? title : "";
        }
    };

    public AutoCompleteTextViewAdapter(Context context, int resource, int textViewResourceId, List<SearchSuggestionModel> suggestions) {
        // Separate copies keep the shown list and the source apart, and neither is the caller's
        // list.
        super(context, resource, textViewResourceId, new ArrayList<>(suggestions));
        this.suggestions = new ArrayList<>(suggestions);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
