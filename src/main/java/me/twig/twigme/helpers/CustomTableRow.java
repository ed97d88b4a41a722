package me.twig.twigme.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

/**
 * Row of a dynamic table that knows what saving it does: ADD for a new row, or the operation the
 * server gave an existing row (UPDATE, DELETE).
 */
public class CustomTableRow extends TableRow {

    private String operationType;

    public CustomTableRow(Context context) {
        super(context);
    }

    public CustomTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
