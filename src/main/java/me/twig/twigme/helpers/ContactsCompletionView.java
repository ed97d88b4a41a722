package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import me.twig.twigme.models.SearchSuggestionModel;

/**
 * Field of chosen contacts (or other suggestions), each shown as a rounded chip with its title.
 * Text typed and completed without picking a suggestion becomes an entry whose title and select
 * value are that text.
 */
public class ContactsCompletionView extends TokenCompleteTextView<SearchSuggestionModel> {

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(SearchSuggestionModel suggestion) {
        float density = getResources().getDisplayMetrics().density;
        TextView chip = new TextView(getContext());
        chip.setText(suggestion.getTitle());
        chip.setTextColor(Color.BLACK);
        chip.setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E0E0E0"));
        background.setCornerRadius(12 * density);
        chip.setBackground(background);
        return chip;
    }

    @Override
    protected SearchSuggestionModel defaultObject(String completionText) {
        String text = completionText.trim();
        if (text.length() == 0) {
            return null;
        }
        return new SearchSuggestionModel(text, null, null, text);
    }
}
