/*
 * Builds a vertical card section that shows an optional bold title above a sideways-scrolling
 * table whose header and rows come from a server response. Callers must set the title, parent
 * activity and API model before calling startCreatingDynamicTable, because that method reads them
 * directly. It computes the pixel density, adds the title, scroll view and table in that order,
 * then requests data. The success callback parses the JSON with Gson and fills the table with a
 * header row followed by data rows. CardAdapter.addElementView renders every cell.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;

import me.twig.form.models.ElementModel;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.DynamicTableApiModel;
import me.twig.twigme.models.DynamicTableFormCardDataModel;
import me.twig.twigme.models.DynamicTableFormCardModel;
import me.twig.twigme.models.DynamicTableRowsFormCardModel;
import me.twig.twigme.util.Utils;

public class DynamicTableLayoutOnFormCard extends LinearLayout {

    /**
     * Every constructor stores this; it is used to create each child view and to show toasts.
     */
    private Context context = null;

    HorizontalScrollView horizontalScrollView;
    TableLayout dynamicTableInputLayout;
    String tableTitle;
    TextView tableTitleTxt;
    DynamicTableApiModel dynamicTableApiModel;
    DynamicTableFormCardModel dynamicTableFormCardModel;
    /**
     * Stays zero until initVariables runs, so it is only valid once startCreatingDynamicTable has
     * started; all margins and padding are multiples of it.
     */
    double pixelDensity;
    /**
     * Passed to CardAdapter.addElementView for every cell, so it must be set through
     * setParentActivity before any rows are built.
     */
    Activity parentActivity;

    /**
     * Only this constructor sets full-width layout params, a bottom margin and vertical
     * orientation; the two constructors that take attributes set neither.
     */
    public DynamicTableLayoutOnFormCard(Context context) {
        super(context);
        this.parentActivity = parentActivity;
        this.context = context;
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The margin is 15 dp, truncated to whole pixels by the cast: at density 1.5 it is 22.5,
        // which becomes 22 px.
        layoutParams.setMargins(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 15));
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.VERTICAL);
    }

    public DynamicTableLayoutOnFormCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DynamicTableLayoutOnFormCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public String getTableTitle() {
        return tableTitle;
    }

    public void setTableTitle(String tableTitle) {
        this.tableTitle = tableTitle;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public DynamicTableApiModel getDynamicTableApiModel() {
        return dynamicTableApiModel;
    }

    public void setDynamicTableApiModel(DynamicTableApiModel dynamicTableApiModel) {
        this.dynamicTableApiModel = dynamicTableApiModel;
    }

    void initVariables(){
        pixelDensity = this.getResources().getDisplayMetrics().density;
    }

    /**
     * Calling this before setDynamicTableApiModel fails at the URL check, because
     * dynamicTableApiModel is read there without a null test.
     */
    public void startCreatingDynamicTable(){
        initVariables();

        tableTitleTxt = new TextView(context);
        // Padding is applied even when there is no title, but the text view is only added to the
        // layout when tableTitle is non-null.
        tableTitleTxt.setPadding(
                (int)(pixelDensity*5), (int)(pixelDensity*10), (int)(pixelDensity*5), (int)(pixelDensity*5));
        if(tableTitle != null){
            tableTitleTxt.setText(tableTitle);
            tableTitleTxt.setTypeface(Typeface.DEFAULT_BOLD);
            tableTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            addView(tableTitleTxt);
        }

        horizontalScrollView = new HorizontalScrollView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalScrollView.setLayoutParams(layoutParams);
        this.addView(horizontalScrollView);

        // The table sits inside the HorizontalScrollView, so rows wider than the card scroll
        // sideways instead of being squeezed.
        dynamicTableInputLayout = new TableLayout(context);
        TableLayout.LayoutParams tableRowParams =
                new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        dynamicTableInputLayout.setLayoutParams(tableRowParams);
        horizontalScrollView.addView(dynamicTableInputLayout);

        // Both the URL and the method must be present. Otherwise the user sees a toast, and the
        // title and empty scroll view stay in place with no rows.
        if(dynamicTableApiModel.getUrl() != null && dynamicTableApiModel.getMethod()!=null){
            getDataFromServer();
        }else{
            Utils.showToast(context, context.getString(R.string.invalid_data));
        }
    }

    public void getDataFromServer() {

        TwigmeAPI.fetch(context, dynamicTableApiModel.getUrl(), dynamicTableApiModel.getMethod(), dynamicTableApiModel.getJsonData(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult callResult) {
                Gson gson = new Gson();
                String json = callResult.getResponseText();
                // Gson returns null for an empty response body, and that case takes the
                // invalid-data toast branch below.
                dynamicTableFormCardModel = gson.fromJson(json, DynamicTableFormCardModel.class);
                if(dynamicTableFormCardModel != null){
                    makeDynamicTable(dynamicTableFormCardModel);
                }else{
                    Utils.showToast(context, context.getString(R.string.invalid_data));
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult callResult) {
                // Appending an empty string turns a null failure message into the text "null", so
                // the toast always receives a String.
                Utils.showToast(context, callResult.getFailureMessage()+"");
            }
        });
    }

    /**
     * Missing data or a missing header means nothing is drawn. Data rows are added only after the
     * header and only when the row array is non-empty, so the header is always the first table
     * row.
     */
    private void makeDynamicTable(DynamicTableFormCardModel dynamicTableFormCardModel) {
        if(dynamicTableFormCardModel.getData()!=null){
            if(dynamicTableFormCardModel.getData().getHeaderRowColumns()!=null){
                createHeaderRowOfTable(dynamicTableFormCardModel.getData().getHeaderRowColumns());
                if(dynamicTableFormCardModel.getData().getDynamicTableRowsModel() != null
                        && dynamicTableFormCardModel.getData().getDynamicTableRowsModel().length > 0) {
                    createRowsOfTable(dynamicTableFormCardModel.getData().getDynamicTableRowsModel());
                }
            }
        }

    }

    private void createHeaderRowOfTable(DynamicTableFormCardDataModel.HeaderRowColumn[] headerRowColumns) {

        //creating Table Header Row
        TableRow tableRow = new TableRow(context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT,
                1f);
        int marginSize = (int)(2 * pixelDensity);
        layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
        // Only the header row gets the primary app colour as its background; data rows get none
        // here.
        tableRow.setBackgroundColor(ContextCompat.getColor(context, R.color.appColorPrimary));

// add views to table row
        for(DynamicTableFormCardDataModel.HeaderRowColumn hrc : headerRowColumns){
            ElementModel elementModel = new ElementModel();
            elementModel.setElementType("TEXT_VIEW");
            elementModel.setFieldLabel(hrc.getFieldLabel());
            CardAdapter.addElementView(parentActivity, elementModel, this, true, tableRow, true, 0);
        }

        dynamicTableInputLayout.addView(tableRow);
    }

    private void createRowsOfTable(DynamicTableRowsFormCardModel[] dynamicTableRowsModel) {

        //creating other Rows(other than Header Row)
        int index = 1;
        // A row without a nested submission model or form elements is skipped and does not advance
        // index. For rows [valid, skipped, valid], the drawn rows get indices 1 and 2.
        for(DynamicTableRowsFormCardModel rows : dynamicTableRowsModel) {
            if (rows.getNestedSubmissionModel() != null && rows.getNestedSubmissionModel().getFormElementModel() != null) {

                //create Row
                CustomTableRow tableRow = new CustomTableRow(context);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.MATCH_PARENT));
                tableRow.setGravity(Gravity.CENTER);
                tableRow.setWeightSum(1f);
                int marginSize = (int) (2 * pixelDensity);
                layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);


                //add elements to this Row
                for (ElementModel fem : rows.getNestedSubmissionModel().getFormElementModel()) {
                    for (ElementModel elementModel : fem.getElements()) {
                        // Data rows pass their 1-based index, while header cells pass 0.
                        CardAdapter.addElementView(parentActivity, elementModel, this, true, tableRow, false, index);
                    }
                }
                dynamicTableInputLayout.addView(tableRow);
                index++;
            }

        }

    }


}
