package me.twig.twigme.adapters;

import android.content.Context;

import java.util.List;

import me.twig.twigme.models.SuperSpinnerModel;

/**
 * The entries of a SuperSpinner, each shown by its display text.
 */
public class CustomSuperSpinnerAdapter extends TextRowAdapter<SuperSpinnerModel> {

    public CustomSuperSpinnerAdapter(Context context, int resource, List<SuperSpinnerModel> entries) {
        super(context, resource, entries);
    }

    @Override
    String getText(SuperSpinnerModel item) {
        return item.getDisplay_text();
    }
}
