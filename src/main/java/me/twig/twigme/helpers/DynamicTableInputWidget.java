/*
 * Builds an editable table inside a vertical Android layout from a server response, and turns its
 * rows into JSON for saving. Set the API model, title and parent meta ID before calling
 * startCreatingDynamicTable. That method lays out the title, a horizontally scrolling TableLayout
 * and an optional add-more button, then fetches the table through TwigmeAPI and parses it with
 * Gson. From that it builds a header row, then the server's rows or one blank row, then pads to
 * the minimum row count. Every data row gets a TableRowsWidgetsAndOperation entry in a shared
 * list, which delete buttons find by rowId and getDynamicTableInputWidgetDataForSave walks to
 * produce the submission array.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.twig.rte.rteditor.RTEditText;
import me.twig.twigme.R;
import me.twig.twigme.activities.InteractionActivity;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.DynamicTableApiModel;
import me.twig.twigme.models.DynamicTableRowsModel;
import me.twig.twigme.models.DynamicTableWidgetsModel;
import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the (InteractionActivity, Context) constructor sets parentActivity and context. The other
 * two leave both null, and startCreatingDynamicTable and the row builders dereference both, so
 * table building needs the third constructor.
 */
public class DynamicTableInputWidget extends LinearLayout {

    TextView tableTitleTxt;
    String tableTitle;
    String parentFormMetaID;//Refer to Parent Class ParentFormMetaID.
    InteractionActivity parentActivity;
    private Context context = null;

    TableLayout dynamicTableInputLayout;
    /**
     * Zero until initVariables runs from startCreatingDynamicTable. Every size below is a dp value
     * multiplied by it, so with density 2.0 a 30 dp delete button becomes 60 px.
     */
    double pixelDensity;
    Button btnAddMore;

    HorizontalScrollView horizontalScrollView;
    /**
     * Holds one entry per data row (never the header), in creation order. Removing an ADD row
     * drops its entry, while other removed rows stay in the list marked DELETE so the save array
     * still reports them.
     */
    ArrayList<TableRowsWidgetsAndOperation> tableRowsWidgetsAndOperationArrLst = new ArrayList<>();//This arraylist of TableRowsWidgetsAndOperation,is created for handling adding,updating and deleting table rows.
    DynamicTableApiModel dynamicTableApiModel;//JSon representation of Dynamic Table for API called.
    DynamicTableWidgetsModel dynamicTableWidgetsModel;//Main Class of Dynamic Table Widget.

    /**
     * ADD and DELETE are matched case-sensitively against the allowed actions. The delete listener
     * compares the row's type with ADD ignoring case.
     */
    final String OPERATION_TYPE_ADD = "ADD";
    final String OPERATION_TYPE_UPDATE = "UPDATE";
    final String OPERATION_TYPE_DELETE = "DELETE";


    public DynamicTableInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTableInputWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fills the widget's width and wraps its height, stacking title, scrolling table and add-more
     * button vertically in that order, so the button sits below the table.
     */
    public DynamicTableInputWidget(InteractionActivity interactionactivity, Context context) {
        super(context);
        this.parentActivity = interactionactivity;
        this.context = context;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
    }

    //region Getter and Setter

    public ArrayList<TableRowsWidgetsAndOperation> getTableRowsWidgetsAndOperationArrLst() {
        return tableRowsWidgetsAndOperationArrLst;
    }

    public void setTableRowsWidgetsAndOperationArrLst(ArrayList<TableRowsWidgetsAndOperation> tableRowsWidgetsAndOperationArrLst) {
        this.tableRowsWidgetsAndOperationArrLst = tableRowsWidgetsAndOperationArrLst;
    }

    /**
     * Per-row record. rowViews and rowWidgetProperties are parallel lists, where index i of one
     * describes the view at index i of the other, and the save method pairs them by index.
     * Placeholder views created for a null widget are in neither list.
     */
    public class TableRowsWidgetsAndOperation {
        ArrayList<View> rowViews = new ArrayList<>();
        ArrayList<Map<String, InputWidgetDataModel.WidgetProperties>> rowWidgetProperties;
        String operationType;
        String ParentFormSubmissionID;
        String ParentFormMetaID;
        String FormSubmissionID;
        JSONObject RequestBody;
        /**
         * Built as the entry's list position at insertion followed by the current milliseconds.
         * For example, position 2 at millis 123456789 gives "2123456789", so a value stays
         * distinct after earlier entries are removed and positions shift.
         */
        String rowId;//A String,like index+ current time in milliseconds,for managing view between add/update and delete button action click.

        public String getRowId() {
            return rowId;
        }

        public void setRowId(String rowId) {
            this.rowId = rowId;
        }

        public ArrayList<View> getRowViews() {
            return rowViews;
        }

        public void setRowViews(ArrayList<View> rowViews) {
            this.rowViews = rowViews;
        }

        public String getOperationType() {
            return operationType;
        }

        public void setOperationType(String operationType) {
            this.operationType = operationType;
        }

        public String getParentFormSubmissionID() {
            return ParentFormSubmissionID;
        }

        public void setParentFormSubmissionID(String parentFormSubmissionID) {
            ParentFormSubmissionID = parentFormSubmissionID;
        }

        public String getParentFormMetaID() {
            return ParentFormMetaID;
        }

        public void setParentFormMetaID(String parentFormMetaID) {
            ParentFormMetaID = parentFormMetaID;
        }

        public String getFormSubmissionID() {
            return FormSubmissionID;
        }

        public void setFormSubmissionID(String formSubmissionID) {
            FormSubmissionID = formSubmissionID;
        }

        public JSONObject getRequestBody() {
            return RequestBody;
        }

        public void setRequestBody(JSONObject requestBody) {
            RequestBody = requestBody;
        }

        public ArrayList<Map<String, InputWidgetDataModel.WidgetProperties>> getRowWidgetProperties() {
            return rowWidgetProperties;
        }

        public void setRowWidgetProperties(ArrayList<Map<String, InputWidgetDataModel.WidgetProperties>> rowWidgetProperties) {
            this.rowWidgetProperties = rowWidgetProperties;
        }
    }

    public String getTableTitle() {
        return tableTitle;
    }

    public void setTableTitle(String tableTitle) {
        this.tableTitle = tableTitle;
    }

    public String getParentFormMetaID() {
        return parentFormMetaID;
    }

    public void setParentFormMetaID(String parentFormMetaID) {
        this.parentFormMetaID = parentFormMetaID;
    }

    public DynamicTableApiModel getDynamicTableApiModel() {
        return dynamicTableApiModel;
    }

    public void setDynamicTableApiModel(DynamicTableApiModel dynamicTableApiModel) {
        this.dynamicTableApiModel = dynamicTableApiModel;
    }

    //endregion

    /*Reads the display density used for sizing the views of the table.*/
    void initVariables() {
        // Density is the scale from dp to pixels, for example 1.0 on mdpi and 2.0 on xhdpi
        // screens.
        pixelDensity = getResources().getDisplayMetrics().density;
    }

    //This function builds the table views and then fetches the rows from server.
    public void startCreatingDynamicTable() {
        // Must run first, because the button and row sizes below multiply by pixelDensity.
        initVariables();

        //To add title of Dynamic table if available.
        tableTitleTxt = new TextView(context);
        // The TextView is always created, but it is only attached when a title was set beforehand
        // via setTableTitle.
        if (tableTitle != null) {
            tableTitleTxt.setText(tableTitle);
            tableTitleTxt.setTypeface(Typeface.DEFAULT_BOLD);
            tableTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            this.addView(tableTitleTxt);
        }

        // Wraps the table so that rows wider than the screen scroll sideways instead of being
        // clipped.
        horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(horizontalScrollView);

        //To Display Add more button View,now create button and its onclick listener,visibility will be handled in callback after successful call table API.
        if (checkHasAddAction()) {
            btnAddMore = new Button(context);
            btnAddMore.setText(context.getString(R.string.addMore));
            btnAddMore.setTypeface(Typeface.DEFAULT_BOLD);
            btnAddMore.setAllCaps(false);
            btnAddMore.setBackgroundResource(R.drawable.button_primary);
            btnAddMore.setTextColor(ContextCompat.getColor(context, R.color.md_white_1000));
            btnAddMore.setVisibility(View.VISIBLE);
            // A 100 x 35 dp button with 5 dp margins and a 15 dp bottom margin. At density 2.0
            // that is 200 x 70 px with a 30 px bottom margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(((int) (pixelDensity * 100)), (int) (pixelDensity * 35));
            params.setMargins(((int) (pixelDensity * 5)), ((int) (pixelDensity * 5)), ((int) (pixelDensity * 5)), ((int) (pixelDensity * 15)));
            btnAddMore.setPadding((int) (pixelDensity * 5), (int) (pixelDensity * 5), (int) (pixelDensity * 5), (int) (pixelDensity * 5));
            btnAddMore.setLayoutParams(params);
            // Overrides the VISIBLE set above. It only reappears when a row builder calls
            // setAddMoreButtonVisibility after data has arrived, which keeps clicks from reaching
            // dynamicTableWidgetsModel before it is set.
            btnAddMore.setVisibility(GONE);//Initially hidden.
            this.addView(btnAddMore);
            // Each click appends one blank ADD row built from the header widgets. That method then
            // re-evaluates whether the max row count hides the button.
            btnAddMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Created new View,from dynamic table widget,with OPERATION_TYPE_ADD.
                    createRowFromHeaderWidgets(dynamicTableWidgetsModel.getData().getHeaderWidgets());
                }
            });
        }

        // The table is attached before the fetch because the success callback adds rows to it
        // directly.
        dynamicTableInputLayout = new TableLayout(context);
        dynamicTableInputLayout.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        horizontalScrollView.addView(dynamicTableInputLayout);

        //Calling API to fetch the rows and its Header information.
        if (dynamicTableApiModel.getUrl() != null && dynamicTableApiModel.getMethod() != null) {
            getDataFromServer();
        } else {
            Utils.showToast(context, context.getString(R.string.invalid_data));
        }
    }

    //This function will check "ADD" action from AllowedActions,for displaying Add more button.
    private boolean checkHasAddAction() {
        // Re-reads the allowed actions on every call instead of caching. A null list means no ADD
        // action and no button.
        if (dynamicTableApiModel.getAllowedActions() != null) {
            for (String allowedAction : dynamicTableApiModel.getAllowedActions()) {
                if (allowedAction.equals(OPERATION_TYPE_ADD))
                    return true;
            }
        }
        return false;
    }

    //This function will check "DELETE" action from AllowedActions,for displaying Remove button in row.
    private boolean checkHasDeleteAction() {
        // Decides both the actions header cell and the per-row delete buttons, so those columns
        // appear together or not at all.
        if (dynamicTableApiModel.getAllowedActions() != null) {
            for (String allowedAction : dynamicTableApiModel.getAllowedActions()) {
                if (allowedAction.equals(OPERATION_TYPE_DELETE))
                    return true;
            }
        }
        return false;
    }

    //This function will do API call for getting rows of dynamic table from server.
    public void getDataFromServer() {
        // The progress indicator is switched off in both the success and failure callbacks, so
        // every fetch ends with it hidden.
        parentActivity.showScanProgress(true);
        TwigmeAPI.fetch(context, dynamicTableApiModel.getUrl(), dynamicTableApiModel.getMethod(), dynamicTableApiModel.getJsonData(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                parentActivity.showScanProgress(false);

                // The whole response body is parsed into the model and kept in the field, because
                // the add-more listener later reads its header widgets. A null parse result shows
                // the invalid-data toast.
                dynamicTableWidgetsModel = new Gson().fromJson(result.getResponseText(), DynamicTableWidgetsModel.class);
                if (dynamicTableWidgetsModel != null) {
                    makeDynamicTable(dynamicTableWidgetsModel);
                } else {
                    Utils.showToast(context, context.getString(R.string.invalid_data));
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                parentActivity.showScanProgress(false);
                // The string concatenation passes a String even when the failure message is null,
                // which then shows as "null".
                Utils.showToast(context, result.getFailureMessage() + "");
            }
        });
    }

    //This function accepts json model of DynamicTableWidgetsModel.
    private void makeDynamicTable(DynamicTableWidgetsModel dynamicTableWidgetsModel) {
        // Without header widgets nothing is built: no header, no rows, and the add-more button
        // stays hidden.
        if (dynamicTableWidgetsModel.getData() != null && dynamicTableWidgetsModel.getData().getHeaderWidgets() != null) {
            createHeaderRowOfTable(dynamicTableWidgetsModel.getData().getHeaderWidgets());

            // Server rows are shown when present. An empty or missing rows array yields one blank
            // ADD row instead.
            if (dynamicTableWidgetsModel.getData().getDynamicTableRowsModel() != null && dynamicTableWidgetsModel.getData().getDynamicTableRowsModel().length > 0) {
                createRowsOfTable(dynamicTableWidgetsModel.getData().getDynamicTableRowsModel());
            } else {
                //For creating first row from headerWidgets model.
                createRowFromHeaderWidgets(dynamicTableWidgetsModel.getData().getHeaderWidgets());
            }

            //To check ,if minimum rows are required to be added or not,if yes then add it from HeaderWidgets.
            if (dynamicTableApiModel.getMinRows() > 0 && tableRowsWidgetsAndOperationArrLst.size() < dynamicTableApiModel.getMinRows()) {
                int reqCount = dynamicTableApiModel.getMinRows() - tableRowsWidgetsAndOperationArrLst.size();
                for (int i = 0; i < reqCount; i++)
                    createRowFromHeaderWidgets(dynamicTableWidgetsModel.getData().getHeaderWidgets());
            }
        }
    }

    //This function will create Header Row in table, from Headerwidgets array list from server.
    private void createHeaderRowOfTable(InputWidgetDataModel[] inputWidgetDataModel) {
        TableRow tableRow = new TableRow(context);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins((int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 2));
        // The header is distinguished only by the primary app color and bold centered labels. Its
        // cells come from each header widget's "label" property.
        tableRow.setBackgroundColor(ContextCompat.getColor(context, R.color.appColorPrimary));

        for (InputWidgetDataModel model : inputWidgetDataModel) {
            // A null header view adds no cell, whereas data rows insert an empty TextView
            // placeholder for a null widget to hold the column position.
            View headerView = parentActivity.getDynamicView("me.twig.twigme.helpers.CustomTextView", model.getProperties());
            if (headerView != null) {
                CustomTextView textView = (CustomTextView) headerView;
                textView.setText(parentActivity.getPropertyOfWidget(model.getProperties(), "label"));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setGravity(Gravity.CENTER);
                // Header cells pass 0 as the second argument, existing rows pass rowNo and new
                // rows pass -1. The helper on the activity receives these values unchanged.
                LinearLayout linearLayout = parentActivity.createAndAddLinearLayout(headerView, 0);
                tableRow.addView(linearLayout);
            }
        }

        //For adding action text in header if required.
        if (checkHasDeleteAction()) {
            View headerView = parentActivity.getDynamicView("me.twig.twigme.helpers.CustomTextView", null);
            if (headerView != null) {
                CustomTextView textView = (CustomTextView) headerView;
                textView.setText(context.getString(R.string.dynamicTableActionsColumn));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setGravity(Gravity.CENTER);
                LinearLayout linearLayout = parentActivity.createAndAddLinearLayout(headerView, 0);
                tableRow.addView(linearLayout);
            }
        }
        dynamicTableInputLayout.addView(tableRow);
    }

    /*This function will create "Existing" Rows for form by getting information from Server via NestedSubmissionModel.*/
    private void createRowsOfTable(DynamicTableRowsModel[] dynamicTableRowsModels) {
        // Incremented only for rows that are actually built, so skipped server rows leave no gaps
        // in the numbers passed on.
        int rowNo = 1;
        for (DynamicTableRowsModel dynamicTableRowsModel : dynamicTableRowsModels) {
            // Rows lacking a nested submission or its row widgets are skipped entirely. They get
            // no view and no list entry, so they are neither shown nor sent back on save.
            if (dynamicTableRowsModel.getNestedSubmissionModel() != null && dynamicTableRowsModel.getNestedSubmissionModel().getRowWidgets() != null) {
                final CustomTableRow tableRow = new CustomTableRow(context);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins((int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 2));
                ArrayList<View> rowViews = new ArrayList<>();
                ArrayList<Map<String, InputWidgetDataModel.WidgetProperties>> rowWidgetProperties = new ArrayList<>();

                for (InputWidgetDataModel model : dynamicTableRowsModel.getNestedSubmissionModel().getRowWidgets()) {
                    View dynamicRowView = parentActivity.getDynamicView(model.getWidget(), model.getProperties());

                    if (dynamicRowView != null) {
                        // applyProperties receives the row and this widget along with the view, so
                        // property handling on the activity can act on them.
                        parentActivity.applyProperties(tableRow, dynamicRowView, model.getProperties(), this);
                        LinearLayout linearLayout = parentActivity.createAndAddLinearLayout(dynamicRowView, rowNo);
                        tableRow.addView(linearLayout);
                        rowViews.add(dynamicRowView);

                        // Properties are keyed by name. If a name appears twice, the later
                        // property replaces the earlier one in the map.
                        Map<String, InputWidgetDataModel.WidgetProperties> propertiesMap = new HashMap<>();
                        for (InputWidgetDataModel.WidgetProperties widgetProperties : model.getProperties()) {
                            propertiesMap.put(widgetProperties.getName(), widgetProperties);
                        }
                        // Rich text editors must be registered with the activity's rich-text
                        // manager. Their DEFAULT property, when present, is loaded as the initial
                        // rich content.
                        if ("android.widget.RichTextEditor".equals(model.getWidget())) {
                            RTEditText rteditText = (RTEditText) dynamicRowView;
                            parentActivity.getmRTManager().registerEditor(rteditText, true);
                            String defValue = parentActivity.getPropertyOfWidget(model.getProperties(), "DEFAULT");
                            if (defValue != null)
                                rteditText.setRichTextEditing(true, defValue);
                        }

                        rowWidgetProperties.add(propertiesMap);

                    } else {
                        TextView textView = new TextView(context);
                        tableRow.addView(parentActivity.createAndAddLinearLayout(textView, -1));
                    }
                }

                //Done with this,Now set its OperationType from the row model.
                tableRow.setOperationType(dynamicTableRowsModel.getOperationType());
                //Adding Row views and its operation type to arrayListTableRowsWidgetsAndOperation
                TableRowsWidgetsAndOperation tableRowsWidgetsAndOperation = new TableRowsWidgetsAndOperation();
                tableRowsWidgetsAndOperation.setOperationType(dynamicTableRowsModel.getOperationType());
                tableRowsWidgetsAndOperation.setRowViews(rowViews);
                tableRowsWidgetsAndOperation.setRowWidgetProperties(rowWidgetProperties);
                tableRowsWidgetsAndOperation.setParentFormMetaID(dynamicTableRowsModel.getParentFormMetaID());
                tableRowsWidgetsAndOperation.setParentFormSubmissionID(dynamicTableRowsModel.getParentFormSubmissionID());
                tableRowsWidgetsAndOperation.setFormSubmissionID(dynamicTableRowsModel.getFormSubmissionID());
                // For server rows, the submission IDs are copied from the server's row model so
                // that save can send them back with the row.
                this.tableRowsWidgetsAndOperationArrLst.add(tableRowsWidgetsAndOperation);
                //Done with adding,Now set rowId to this Object.
                tableRowsWidgetsAndOperation.setRowId(String.valueOf(tableRowsWidgetsAndOperationArrLst.size() - 1).concat(String.valueOf(System.currentTimeMillis())));

                //To create view for removing this row.
                if (checkHasDeleteAction()) {
                    // The button carries both the row view and the rowId, so its listener can
                    // remove the view and find the list entry without a stored index.
                    Button btnDeleteAction = createDeleteRowButtonAction(tableRow, tableRowsWidgetsAndOperation.getRowId());
                    tableRow.addView(parentActivity.createAndAddLinearLayout(btnDeleteAction, -1));
                }

                dynamicTableInputLayout.addView(tableRow);
                rowNo++;
            }
        }

        //To set Visibility of AddMoreButton.
        setAddMoreButtonVisibility();
    }

    //This function will create Row, from HeaderWidgets,and add it to table.
    private void createRowFromHeaderWidgets(InputWidgetDataModel[] inputWidgetDataModel) {
        //To set Visibility of AddMoreButton on click.
        setAddMoreButtonVisibility();
        // Builds the same kind of row as createRowsOfTable, but from header widgets, so its
        // editors start empty apart from properties such as DEFAULT.
        final CustomTableRow tableRow = new CustomTableRow(context);

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins((int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 2), (int) (pixelDensity * 2));
        ArrayList<View> rowViews = new ArrayList<>();
        ArrayList<Map<String, InputWidgetDataModel.WidgetProperties>> rowWidgetProperties = new ArrayList<>();

        for (InputWidgetDataModel model : inputWidgetDataModel) {
            View dynamicRowView = parentActivity.getDynamicView(model.getWidget(), model.getProperties());

            if (dynamicRowView != null) {
                rowViews.add(dynamicRowView);
                Map<String, InputWidgetDataModel.WidgetProperties> propertiesMap = new HashMap<>();
                for (InputWidgetDataModel.WidgetProperties widgetProperties : model.getProperties()) {
                    propertiesMap.put(widgetProperties.getName(), widgetProperties);
                }
                rowWidgetProperties.add(propertiesMap);
                parentActivity.applyProperties(tableRow, dynamicRowView, model.getProperties(), this);
                if ("android.widget.RichTextEditor".equals(model.getWidget())) {
                    RTEditText rteditText = (RTEditText) dynamicRowView;
                    parentActivity.getmRTManager().registerEditor(rteditText, true);
                    String defValue = parentActivity.getPropertyOfWidget(model.getProperties(), "DEFAULT");
                    if (defValue != null)
                        rteditText.setRichTextEditing(true, defValue);
                }
                tableRow.addView(parentActivity.createAndAddLinearLayout(dynamicRowView, -1));
            } else {
                TextView textView = new TextView(context);
                tableRow.addView(parentActivity.createAndAddLinearLayout(textView, -1));
            }
        }

        //Done with this, just set OperationType.
        tableRow.setOperationType(OPERATION_TYPE_ADD);
        //Adding Row views and its operation type to arrayListTableRowsWidgetsAndOperation
        TableRowsWidgetsAndOperation tableRowsWidgetsAndOperation = new TableRowsWidgetsAndOperation();
        // The meta ID comes from the widget's own field, set by its owner via setParentFormMetaID,
        // rather than from the server response.
        tableRowsWidgetsAndOperation.setParentFormMetaID(getParentFormMetaID());
        tableRowsWidgetsAndOperation.setOperationType(OPERATION_TYPE_ADD);
        tableRowsWidgetsAndOperation.setRowViews(rowViews);
        tableRowsWidgetsAndOperation.setRowWidgetProperties(rowWidgetProperties);
        this.tableRowsWidgetsAndOperationArrLst.add(tableRowsWidgetsAndOperation);
        //Done with adding,Now set rowId to this Object.
        tableRowsWidgetsAndOperation.setRowId(String.valueOf(tableRowsWidgetsAndOperationArrLst.size() - 1).concat(String.valueOf(System.currentTimeMillis())));

        //To create view for removing this row.
        if (checkHasDeleteAction()) {
            Button btnDeleteAction = createDeleteRowButtonAction(tableRow, tableRowsWidgetsAndOperation.getRowId());
            tableRow.addView(parentActivity.createAndAddLinearLayout(btnDeleteAction, -1));
        }
        dynamicTableInputLayout.addView(tableRow);
        //To set Visibility of AddMoreButton on click.
        setAddMoreButtonVisibility();
    }

    /**
     * Returns a 30 dp square delete button bound to one row. The "ic_action_delete" mipmap is
     * looked up by name, and an id of 0 means it was not found, so the button keeps its default
     * background.
     */
    private Button createDeleteRowButtonAction(final CustomTableRow tableRow, String rowId) {
        CustomButtonView customButtonView = new CustomButtonView(parentActivity);
        customButtonView.setCustomTableRow(tableRow);
        customButtonView.setRowID(rowId);
        customButtonView.setLayoutParams(new TableRow.LayoutParams((int) (pixelDensity * 30), (int) (pixelDensity * 30)));
        int id = parentActivity.getResources().getIdentifier("ic_action_delete", "mipmap", parentActivity.getPackageName());
        if (id != 0) {
            customButtonView.setBackground(ContextCompat.getDrawable(parentActivity.getApplicationContext(), id));
        }

        customButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Counts only entries not marked DELETE. With minRows 2 and two such rows, the
                // click is refused with a toast. With three, the removal goes ahead.
                if (dynamicTableApiModel.getMinRows() > 0 && dynamicTableApiModel.getMinRows() == getVisibleRowsCount()) {
                    //Cannot remove row,as min rows should exist.
                    Utils.showToast(context, context.getString(R.string.minimumTableRowsRequired, String.valueOf(dynamicTableApiModel.getMinRows())));
                } else {
                    // The entry is looked up by rowId because removing ADD entries shifts
                    // positions, which makes any index captured at creation stale.
                    int rowIndex = getRowIndexFromRowId(((CustomButtonView) v).getRowID());
                    if (rowIndex >= 0) {
                        //Remove Row view; for an ADD row drop its entry, otherwise mark the entry as DELETE.
                        dynamicTableInputLayout.removeView(((CustomButtonView) v).getCustomTableRow());
                        // An ADD row was never saved on the server, so its entry is simply
                        // dropped. Any other row is kept as DELETE so the save array tells the
                        // server to remove it. Either way the view leaves the table.
                        if (((CustomButtonView) v).getCustomTableRow().getOperationType().equalsIgnoreCase(OPERATION_TYPE_ADD))
                            tableRowsWidgetsAndOperationArrLst.remove(rowIndex);
                        else
                            tableRowsWidgetsAndOperationArrLst.get(rowIndex).setOperationType(OPERATION_TYPE_DELETE);

                        //To set Visibility of AddMoreButton on click.
                        setAddMoreButtonVisibility();

                    } else {
                        Utils.showToast(context, null);
                        //Invalid RowID .
                    }
                }
            }

        });
        return customButtonView;
    }

    //This function will return index of the row with this rowId; if none matches, the last index checked (-1 for an empty list).
    private int getRowIndexFromRowId(String rowID) {
        int index = -1;
        for (TableRowsWidgetsAndOperation rowsWidgetsAndOperation : tableRowsWidgetsAndOperationArrLst) {
            index++;
            if (rowsWidgetsAndOperation.getRowId().equals(rowID))
                return index;
        }
        return index;
    }

    //This function will return count of rows whose OperationType is not DELETE.
    private int getVisibleRowsCount() {
        // Counts ADD rows and server rows alike. Only entries marked DELETE are left out.
        int rowCount = 0;
        for (TableRowsWidgetsAndOperation rowsWidgetsAndOperation : tableRowsWidgetsAndOperationArrLst) {
            if (!rowsWidgetsAndOperation.getOperationType().equals(OPERATION_TYPE_DELETE))
                rowCount++;
        }
        return rowCount;
    }

    /*To make add more button visible always,if maxcount is not defined,but it there is maxCount,then make it invisible after crossing maxcount limit.*/
    private void setAddMoreButtonVisibility() {
        //Check ,if table has add action or not.
        if (checkHasAddAction())
            if (dynamicTableApiModel.getMaxRows() > 0 && (dynamicTableInputLayout.getChildCount() - 1) >= dynamicTableApiModel.getMaxRows()) {
                //Not increase count more than maxRows.
                btnAddMore.setVisibility(GONE);
            } else {
                btnAddMore.setVisibility(View.VISIBLE);
            }
        else {
            //To hide AddMoreButton
            if (btnAddMore != null)
                btnAddMore.setVisibility(GONE);
        }
    }

    /*This function will return JsonArray of TableRowsWidgetsAndOperationArrLst for each tables of a single form.*/
    public JSONArray getDynamicTableInputWidgetDataForSave() {
        // Emits one object per list entry, including DELETE entries. Any exception is printed and
        // null is returned, so callers must handle a null array.
        try {
            JSONArray dynamicTableWidgetDataArr = new JSONArray();

            for (TableRowsWidgetsAndOperation tableRowsWidgetsAndOperation : this.tableRowsWidgetsAndOperationArrLst) {
                JSONObject rowsDataObj = new JSONObject();
                JSONObject rowsSubmissionObj = new JSONObject();
                //Creating Object the RequestBody(Submission) for each row.
                for (int rowViewIndex = 0; rowViewIndex < tableRowsWidgetsAndOperation.getRowViews().size(); rowViewIndex++) {
                    // The same JSONObject is passed back in for each view, so the values of all
                    // cells in the row accumulate into one request body. View i is paired with
                    // property map i.
                    rowsSubmissionObj = parentActivity.getInputValuesForView(tableRowsWidgetsAndOperation.getRowViews().get(rowViewIndex), tableRowsWidgetsAndOperation.getRowWidgetProperties().get(rowViewIndex), rowsSubmissionObj);
                }

                //Adding each rows data to one object and done,Add it to JsonArray.
                rowsDataObj.put("ParentFormMetaID", tableRowsWidgetsAndOperation.getParentFormMetaID());
                if (tableRowsWidgetsAndOperation.getOperationType() != null)
                    rowsDataObj.put("OperationType", tableRowsWidgetsAndOperation.getOperationType());
                // Rows created locally have a null FormSubmissionID, so under the same org.json
                // rule they are sent without that key.
                if (tableRowsWidgetsAndOperation.getOperationType() != null)
                    rowsDataObj.put("FormSubmissionID", tableRowsWidgetsAndOperation.getFormSubmissionID());
                if (tableRowsWidgetsAndOperation.getParentFormSubmissionID() != null)
                    rowsDataObj.put("ParentFormSubmissionID", tableRowsWidgetsAndOperation.getParentFormSubmissionID());
                // Holds the accumulated cell values. For a DELETE entry the views still exist, so
                // their last values are sent too.
                rowsDataObj.put("RequestBody", rowsSubmissionObj);

                //Adding rows Object to JsonArray.
                dynamicTableWidgetDataArr.put(rowsDataObj);
            }
            return dynamicTableWidgetDataArr;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
