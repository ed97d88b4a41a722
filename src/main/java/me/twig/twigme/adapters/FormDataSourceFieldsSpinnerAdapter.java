package me.twig.twigme.adapters;

import android.content.Context;

import java.util.List;

import me.twig.twigme.models.FormDataSourceFieldModel;

/**
 * The columns of a form data source, each shown by its display name.
 */
public class FormDataSourceFieldsSpinnerAdapter extends TextRowAdapter<FormDataSourceFieldModel> {

    public FormDataSourceFieldsSpinnerAdapter(Context context, int resource, List<FormDataSourceFieldModel> fields) {
        super(context, resource, fields);
    }

    @Override
    String getText(FormDataSourceFieldModel item) {
        return item.getDisplayName();
    }
}
