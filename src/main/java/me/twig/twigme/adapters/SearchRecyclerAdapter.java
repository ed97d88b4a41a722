/*
 * Binds SearchSuggestionModel items to search_suggestion_row views, and the holder looks each view
 * up once. Every bind hides whichever of image, title and subtitle has no value. Images are loaded
 * by Picasso straight into the recycled ImageView.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.SearchSuggestionModel;

/**
 * Search suggestions: image, title and subtitle. The server sends a missing value as the text
 * "null", which shows nothing.
 */
public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.SuggestionViewHolder> {

    private final Context context;
    private final List<SearchSuggestionModel> suggestions;

    public SearchRecyclerAdapter(Context context, List<SearchSuggestionModel> suggestions) {
        this.context = context;
        this.suggestions = suggestions;
    }

    @Override
    public int getItemCount() {
        // suggestions must not be null.
        return suggestions.size();
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new SuggestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_suggestion_row, parent, false));
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        SearchSuggestionModel suggestion = suggestions.get(position);
        setText(holder.title, suggestion.getTitle());
        setText(holder.subtitle, suggestion.getSubtitle());
        // Example: an imgurl of "null" takes the else branch, so the image is hidden and any
        // earlier request is cancelled.
        if (hasValue(suggestion.getImgurl())) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(suggestion.getImgurl()).into(holder.image);
        } else {
            // Cancelling keeps a load started for this recycled holder's earlier suggestion from
            // landing on a row that has no image.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setVisibility(View.GONE);
        }
    }

    private static boolean hasValue(String text) {
        // Null, empty and the literal text "null" all count as no value. A blank string such as "
        // " does count as a value and is shown.
        return text != null && !text.isEmpty() && !text.equals("null");
    }

    private static void setText(TextView view, String text) {
        // The text is also cleared, not just hidden, so a recycled view does not keep the previous
        // suggestion's text.
        view.setText(hasValue(text) ? text : null);
        view.setVisibility(hasValue(text) ? View.VISIBLE : View.GONE);
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.suggestion_image);
            title = (TextView) itemView.findViewById(R.id.suggestion_title);
            subtitle = (TextView) itemView.findViewById(R.id.suggestion_subtitle);
        }
    }
}
