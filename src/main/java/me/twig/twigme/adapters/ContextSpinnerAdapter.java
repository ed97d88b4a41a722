package me.twig.twigme.adapters;

import android.content.Context;

import java.util.List;

import me.twig.twigme.models.ContextModel;

/**
 * The users of the context spinner, each shown by its user tag title.
 */
public class ContextSpinnerAdapter extends TextRowAdapter<ContextModel> {

    public ContextSpinnerAdapter(Context context, int resource, List<ContextModel> contexts) {
        super(context, resource, contexts);
    }

    @Override
    String getText(ContextModel item) {
        return item.getUsertagtitle();
    }
}
