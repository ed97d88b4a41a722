package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Delete button of a row of a dynamic table: it carries the row's id in the table's list and the
 * row view it removes.
 */
public class CustomButtonView extends Button {

    private String rowID;
    private CustomTableRow customTableRow;

    public CustomButtonView(Context context) {
        super(context);
    }

    public CustomButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getRowID() {
        return rowID;
    }

    public void setRowID(String rowID) {
        this.rowID = rowID;
    }

    public CustomTableRow getCustomTableRow() {
        return customTableRow;
    }

    public void setCustomTableRow(CustomTableRow customTableRow) {
        this.customTableRow = customTableRow;
    }
}
