package me.twig.twigme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import me.twig.twigme.R;

/**
 * A spinner adapter whose row layout is one text: the row's root TextView, or its R.id.text. The
 * shown row and the drop-down rows use the same layout.
 */
abstract class TextRowAdapter<T> extends ArrayAdapter<T> {

    private final int resource;

    TextRowAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    abstract String getText(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.text);
        T item = getItem(position);
        text.setText(item == null ? null : getText(item));
        return row;
    }
}
