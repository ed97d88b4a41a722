/*
 * Supplies a DialogPlus grid or list with one row per CustomDialogModel. Each call to getView
 * reuses a recycled row when there is one and fills its title and icon anew. The list is the
 * caller's own: the constructor stores the reference, not a copy.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.CustomDialogModel;

/**
 * The items of a DialogPlus grid or list: each item's icon and title. Rows are inflated with the
 * activity's theme; a grid cell without an icon keeps the icon's space so the cells line up.
 */
public class CustomDialogAdapter extends BaseAdapter {

    private final int resource;
    private final ArrayList<CustomDialogModel> items;
    private final boolean isGrid;
    private final LayoutInflater inflater;

    public CustomDialogAdapter(Context context, int resource, ArrayList<CustomDialogModel> items, boolean isGrid, Activity activity) {
        this.resource = resource;
        this.items = items;
        this.isGrid = isGrid;
        // Inflating through the activity gives rows the activity's theme; the plain context is
        // used only when activity is null.
        this.inflater = LayoutInflater.from(activity != null ? activity : context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CustomDialogModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The resource layout must contain R.id.title and R.id.icon, or the lookups below return
        // null.
        View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        CustomDialogModel item = getItem(position);
        ((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // An image of 0 means no icon. Both branches reset the drawable and the visibility because
        // a recycled row still holds the previous item's icon.
        if (item.getImage() != 0) {
            icon.setImageResource(item.getImage());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setImageDrawable(null);
            // INVISIBLE keeps the icon's space in a grid cell, while GONE collapses it in a list
            // row.
            icon.setVisibility(isGrid ? View.INVISIBLE : View.GONE);
        }
        return row;
    }
}
