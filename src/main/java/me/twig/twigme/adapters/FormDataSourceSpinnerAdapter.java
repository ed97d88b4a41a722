package me.twig.twigme.adapters;

import android.content.Context;

import java.util.List;

import me.twig.twigme.models.FormDataSourceModel;

/**
 * The data sources offered to an auto-complete element, each shown by its display name.
 */
public class FormDataSourceSpinnerAdapter extends TextRowAdapter<FormDataSourceModel> {

    public FormDataSourceSpinnerAdapter(Context context, int resource, List<FormDataSourceModel> dataSources) {
        super(context, resource, dataSources);
    }

    @Override
    String getText(FormDataSourceModel item) {
        return item.getDisplayName();
    }
}
