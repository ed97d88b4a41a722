/*
 * Turns a server-described list of inputs into Android views inside a given TableLayout and
 * disables the input types it recognizes. generateAndAddWidgetsOnScreen walks the inputs in order:
 * an expandable panel or a card gets its own nested table and builds child inputs from an embedded
 * JSON array, while every other input becomes one view in its own TableRow. Each view is created
 * by name in getDynamicView, then styled, disabled and filled from its property list in
 * applyProperties, which for list inputs can also add replacement spinner rows to the table it is
 * given. Built views are recorded with their name-to-property maps in viewWidgetPropertiesMap,
 * which callers read through its getter once building is done.
 */
package me.twig.twigme.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.gson.Gson;
import com.tokenautocomplete.TokenCompleteTextView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.twig.rte.rteditor.RTEditText;
import me.twig.twigme.R;
import me.twig.twigme.adapters.AutoCompleteTextViewAdapter;
import me.twig.twigme.adapters.CustomSuperSpinnerAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.models.SuperSpinnerModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper keeps state across calls: both property maps and the first-click flag only grow or
 * change over its lifetime, since nothing here clears them, so each call to
 * generateAndAddWidgetsOnScreen adds to what earlier calls recorded and appends to the same table.
 */
public class InteractionHelper
{
    static final String             TAG = "TwigMe";
    /**
     * Top-level table that generateAndAddWidgetsOnScreen appends to and returns; plain rows, panel
     * headers, panel bodies, cards and the replacement spinner rows of top-level lists all land
     * here, in the order the inputs are processed.
     */
    TableLayout                     tl;
    InputWidgetDataSource[]         inputWidgetDataSources;
    /**
     * context builds layout containers and resolves colors, drawables, densities and resource ids,
     * while parentActivity is the Context handed to the input views themselves, including every
     * one created by reflection in getDynamicView.
     */
    Context                         context;
    Activity                        parentActivity;

    /**
     * One flag for every panel this helper builds: the first click on any panel title calls
     * initLayout once more before toggling, and after that no panel gets the extra call.
     */
    private boolean isFirstClick = true;
    /**
     * Maps each recorded input view to its properties keyed by the exact name from the input data;
     * this is what the getter hands out, and the LIST handling in applyProperties also removes and
     * adds spinner entries here.
     */
    private Map<View, Map<String, InputWidgetDataModel.WidgetProperties>> viewWidgetPropertiesMap = new HashMap<>();
    /**
     * Same property maps keyed by the raw widget string, so a later input with the same widget
     * string replaces the entry of an earlier one; two inputs both named EditText leave only the
     * second one's map.
     */
    private Map<String, Map<String, InputWidgetDataModel.WidgetProperties>> widgetToWidgetPropertiesMap = new HashMap<>();
    /**
     * Only stores the three references; nothing is built until generateAndAddWidgetsOnScreen is
     * called.
     */
    public InteractionHelper(Context p_context, Activity p_parentActivity, TableLayout p_tl)
    {
        this.context = p_context;
        this.parentActivity = p_parentActivity;
        this.tl = p_tl;
    }

    /**
     * The properties of each input view built so far, by view.
     */
    public Map<View, Map<String, InputWidgetDataModel.WidgetProperties>> getViewWidgetPropertiesMap()
    {
        // Returns the live map, not a copy, so later builds and the spinner swaps in
        // applyProperties show through to any caller already holding it.
        return viewWidgetPropertiesMap;
    }

    /**
     * Builds one block per input, in array order, and appends it to tl. The widget string picks
     * the branch: an expandable panel, a card, or anything else, which becomes a single view in
     * its own TableRow. Panels and cards read a JSON array of child inputs from one of their
     * properties and lay those out in a nested table; children are not checked for the panel or
     * card strings themselves.
     */
    public TableLayout generateAndAddWidgetsOnScreen(InputWidgetDataSource inputWidgetDataSources)
    {

        // A null source, null inputs or an empty array all return the same table unchanged.
        if (inputWidgetDataSources == null || inputWidgetDataSources.inputs == null || inputWidgetDataSources.inputs.length <= 0)
        {
            return this.tl; // return TableLayout without any widgets
        }
        InputWidgetDataModel inputWidgetDataModel;
        int total_elements = inputWidgetDataSources.inputs.length;
        //Inflate widgets in existing TableLayout in a loop
        for (int i = 0; i < total_elements; i++)
        {
            // A row is created for every input, but only the plain-widget branch fills it and adds
            // it to tl; panel and card inputs never add it.
            TableRow tablerow = new TableRow(context);
            TableRow.LayoutParams tr_params = new TableRow.LayoutParams();
            tablerow.setLayoutParams(tr_params);

            inputWidgetDataModel = inputWidgetDataSources.inputs[i];
            InputWidgetDataModel.WidgetProperties[] widgetPropertiesArr = inputWidgetDataModel.getProperties();

            // Name-to-property lookup for this input; if two properties share a name, the later
            // one in the array wins. Plain widgets and cards record this map, panels do not.
            Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap = new HashMap<>();
            for (InputWidgetDataModel.WidgetProperties widgetProperties : widgetPropertiesArr)
            {
                widgetPropertiesMap.put(widgetProperties.getName(), widgetProperties);
            }

            // Exact, case-sensitive match on the full widget string; the panel check comes first,
            // then the card check, and any other string falls through to getDynamicView.
            if (inputWidgetDataModel.getWidget().equals("android.widget.ExpandablePanel"))
            {
                try
                {
                    // Screen density converts dp to pixels with the fraction dropped by the int
                    // cast; at density 1.5 the 10 dp bottom margin below becomes 15 px, and at
                    // 1.33 it becomes 13 px.
                    final double scale = context.getResources().getDisplayMetrics().density;
                    // Collapsible container for the panel body; it opens and closes over 200 ms
                    // and stacks its content vertically.
                    final ExpandableLinearLayout expandableLayout = new ExpandableLinearLayout(context);
                    expandableLayout.setDuration(200);
                    expandableLayout.setOrientation(LinearLayout.VERTICAL);
                    int leftMargin = 0;
                    int topMargin = 0;
                    int rightMargin = 0;
                    int bottomMargin = (int) (10 * scale);
                    TableLayout.LayoutParams lprams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lprams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    expandableLayout.setLayoutParams(lprams);

                    // The inner table gets 4 dp margins on the sides and bottom, 8 dp padding on
                    // every side and a white background; at density 2.0 that is 8 px and 16 px.
                    int margin = (int) (4 * scale);
                    int padding = (int) (8 * scale);
                    TableLayout table = new TableLayout(context);
                    lprams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    lprams.setMargins(margin, 0, margin, margin);
                    table.setLayoutParams(lprams);

                    table.setPadding(padding, padding, padding, padding);

                    table.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    // setElevation exists only from API 21, so older devices get the white table
                    // without a shadow.
                    if (Build.VERSION.SDK_INT >= 21) {
                        table.setElevation(8);

                    }

                    // Header button that opens and closes the panel; it is added to tl itself, not
                    // to the expandable layout, so it stays visible while the body is collapsed.
                    final Button button = new Button(context);
                    button.setBackgroundResource(R.drawable.button_borders_primary);

                    button.setTextColor(Utils.getAttributeColor(context, R.attr.appColorPrimary));
                    button.setAllCaps(false);

                    // Properties are handled in array order. The header reaches tl only through
                    // PANELTITLE or a resolvable ICON, and the body is added after this loop, so
                    // whenever a header is added it sits above the body; without either property
                    // the body is added with no header button.
                    for (InputWidgetDataModel.WidgetProperties widgetProperties : widgetPropertiesArr)
                    {
                        String wName = widgetProperties.getName().toUpperCase();
                        final String value = widgetProperties.getValue();
                        String[] wValues = widgetProperties.getValues();
                        switch (wName)
                        {
                            case "PANELTITLE":
                                // Html.fromHtml parses the title, but concatenating it with the
                                // marker turns it back into a plain String, so only its text
                                // reaches the button; the starting marker is the same one
                                // onPreClose sets.
                                button.setText(Html.fromHtml(value) + "   \u25BC");
                                button.setGravity(Gravity.LEFT);
                                button.setGravity(Gravity.CENTER_VERTICAL);
                                button.setOnClickListener(new View.OnClickListener()
                                {

                                    @Override
                                    public void onClick(View view)
                                    {

                                        // Extra initLayout before the very first toggle handled by
                                        // this helper; isFirstClick is shared, so later clicks on
                                        // this or any other panel go straight to toggle.
                                        if(isFirstClick){
                                            expandableLayout.initLayout();
                                            isFirstClick = false;
                                        }

                                        // toggle opens a closed body and closes an open one, the
                                        // listener below swaps the marker just before each change,
                                        // and focus then moves to the layout.
                                        expandableLayout.toggle();
                                        expandableLayout.initLayout();
                                        expandableLayout.requestFocus();
                                    }

                                });
                                final Button finalButton = button;
                                // Keeps the header marker in step with the body: one marker just
                                // before opening, the other just before closing, each time rebuilt
                                // from the title value captured for this panel.
                                expandableLayout.setListener(new ExpandableLayoutListenerAdapter()
                                {
                                    @Override
                                    public void onPreOpen()
                                    {
                                        finalButton.setText(Html.fromHtml(value) + "   \u25B2");
                                    }

                                    @Override
                                    public void onPreClose()
                                    {
                                        finalButton.setText(Html.fromHtml(value) + "   \u25BC");
                                    }
                                });

                                // The header joins tl at the moment this property is processed,
                                // ahead of the body that is added after the loop.
                                tl.addView(button); //add close/open button in tablelayout...
                                break;

                            case "ICON":
                                // Looks the icon up by resource name among mipmaps; getIdentifier
                                // gives 0 when no such name exists, and the button is then left as
                                // it is. On a match the button is removed and added again, which
                                // moves it to the current end of tl.
                                int iconId = context.getResources().getIdentifier(value, "mipmap", context.getPackageName());
                                if (iconId != 0)
                                {
                                    button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                                    button.setCompoundDrawablePadding(15);
                                    tl.removeView(button);
                                    tl.addView(button);
                                }
                                break;
                            // Hides only the header button; the expandable body is still built and
                            // added after the loop.
                            case "HIDDEN":
                                button.setVisibility(View.GONE);
                                break;
                            case "PANELWIDGETS":
                                //send inner json and draw widgets over here
                                //run loop over child json (inner json)

                                JSONArray panelWidgetJsonArr = new JSONArray(value);
                                // The value must be a JSON array string; a parse error, or any
                                // later exception in this branch, jumps to the outer catch, so the
                                // body is never added even though the header may already be in tl.
                                for (int j = 0; j < panelWidgetJsonArr.length(); j++)
                                {
                                    String jsonString = panelWidgetJsonArr.getJSONObject(j).toString();
                                    // Each element is serialized again and read by Gson as a full
                                    // input description with its own widget string and properties.
                                    InputWidgetDataModel idm = new Gson().fromJson(jsonString, InputWidgetDataModel.class);
                                    InputWidgetDataModel.WidgetProperties[] widgetProperties1 = idm.getProperties();

                                    // The child's own lookup map, recorded against the child view
                                    // further down.
                                    Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap3 = new HashMap<>();
                                    for (InputWidgetDataModel.WidgetProperties widgetProperties3 : widgetProperties1)
                                    {
                                        widgetPropertiesMap3.put(widgetProperties3.getName(), widgetProperties3);
                                    }

                                    // Creation uses the panel's property list, so a READ_ONLY
                                    // check made while creating an upload widget reads the panel's
                                    // properties rather than the child's; the styling call below
                                    // uses the child's list.
                                    View view = getDynamicView(idm.getWidget(), widgetPropertiesArr); //widgetProperties for expand panel
                                    if (view != null)
                                    {
                                        // Child properties are applied against the inner table, so
                                        // a replacement spinner row made for a child list is added
                                        // inside the panel.
                                        applyProperties(table, view, widgetProperties1);

                                        // Rich text defaults are applied here because
                                        // applyProperties leaves DEFAULT alone for RTEditText
                                        // views.
                                        if ("android.widget.RichTextEditor".equals(idm.getWidget()))
                                        {
                                            for (InputWidgetDataModel.WidgetProperties wida : widgetProperties1)
                                            {
                                                String wName2 = wida.getName().toUpperCase();
                                                String value2 = wida.getValue();
                                                String[] wValues2 = wida.getValues();
                                                switch (wName2)
                                                {

                                                    case "DEFAULT":
                                                        if (view instanceof RTEditText)
                                                        {
                                                            RTEditText rtEditText = (RTEditText) view;
                                                            // is_image_present turns true on the first img src
                                                            // attribute found by the lookbehind pattern; for
                                                            // example the value <img src="pics/a.png"> yields
                                                            // the match pics/a.png.
                                                            boolean is_image_present = false;
                                                            try
                                                            {
                                                                // collect remote images referenced in the rich text
                                                                String regex = "(?<=<img src=\")[^\"]*";
                                                                Pattern p = Pattern.compile(regex);
                                                                Matcher m = p.matcher(value2);
                                                                while (m.find())
                                                                {
                                                                    String match = m.group();
                                                                    is_image_present = true;
                                                                    JSONObject jsonObject = new JSONObject();
                                                                    jsonObject.put("rte_id", String.valueOf(view.getId()));
                                                                    jsonObject.put("media_remote_path", match);
                                                                    jsonObject.put("media_local_path", "");
                                                                    jsonObject.put("media_value", value2);
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                            // The editor receives the default text only when no
                                                            // img src was found; a value holding any image
                                                            // reference is not set here.
                                                            if (!is_image_present)
                                                            {
                                                                rtEditText.setRichTextEditing(true, value2);
                                                            }
                                                        }
                                                        break;

                                                    // READ_ONLY is accepted but changes nothing for rich
                                                    // text at this point.
                                                    case "READ_ONLY":
                                                        break;
                                                }
                                            }
                                        }

                                        // SuperSpinner children are neither recorded nor added
                                        // here; when the child has a LIST property,
                                        // applyProperties has already placed and recorded a
                                        // replacement spinner of its own.
                                        if (!(view instanceof SuperSpinner))
                                        {
                                            //child map we need to create here 
                                            viewWidgetPropertiesMap.put(view,widgetPropertiesMap3);
                                            widgetToWidgetPropertiesMap.put(idm.getWidget(), widgetPropertiesMap3);

                                            // Added directly to the inner table, where a child
                                            // that is not a TableRow spans the whole width as its
                                            // own row.
                                            table.addView(view);
                                        }
                                    }
                                    else
                                    {
                                        // A child that cannot be created is logged and skipped;
                                        // the remaining children still build.
                                        Log.e(TAG, "Unable to get VIEW for widget:" + idm.getWidget());
                                    }
                                }

                                break;
                        }
                    }

                    // The body goes in only after every panel property has been handled.
                    expandableLayout.addView(table);
                    tl.addView(expandableLayout);
                }
                catch (Exception e)
                {
                    // Any failure in the panel branch, including malformed child JSON, is logged
                    // and processing continues with the next input.
                    Log.e(TAG, e.toString());
                }
            }
            else if (inputWidgetDataModel.getWidget().equals("android.widget.CardView"))
            {
                // Card branch: a CardView around an inner table, with 4 dp margins and an 8 dp
                // bottom margin; its child inputs come from the CARDWIDGETS JSON array, plus
                // card-only properties for tags, click-to-reveal groups and horizontal rows.
                try
                {
                    final double scale = context.getResources().getDisplayMetrics().density;

                    CardView cardView = new CardView(context);
                    int margin = (int) (4 * scale);
                    TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int marginBottom = (int) (8 * scale);
                    layoutParams.setMargins(margin, margin, margin, marginBottom);
                    cardView.setLayoutParams(layoutParams);

                    TableLayout table = new TableLayout(context);
                    layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    table.setLayoutParams(layoutParams);

                    // Properties run in array order; CARDWIDGETS builds and adds every child,
                    // while BACKGROUDCOLOR and HIDDEN only touch the containers, so they take
                    // effect wherever they appear in the array.
                    for (int k = 0, whisLength = widgetPropertiesArr.length; k < whisLength; k++)
                    {
                        InputWidgetDataModel.WidgetProperties wproperty = widgetPropertiesArr[k];
                        String wName = wproperty.getName().toUpperCase();
                        String value = wproperty.getValue();
                        String[] wValues = wproperty.getValues();
                        switch (wName)
                        {
                            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; a
                            // value it rejects throws, and then the card, not the table, gets the
                            // white fallback.
                            case "BACKGROUDCOLOR":
                                try
                                {
                                    table.setBackgroundColor(Color.parseColor(value));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
                                }
                                break;
                            // Hides the whole card, children included.
                            case "HIDDEN":
                                cardView.setVisibility(View.GONE);
                                break;
                            case "CARDWIDGETS":
                                //send inner json and draw widgets over here
                                //run loop over child json (inner json)
                                JSONArray cardWidgetJsonArr = new JSONArray(value);
                                // Same per-child flow as the panel: parse, create with the card's
                                // properties, apply the child's properties against the inner
                                // table, then rich text, card layout rules, placement and
                                // recording.
                                for (int j = 0; j < cardWidgetJsonArr.length(); j++)
                                {
                                    String jsonString = cardWidgetJsonArr.getJSONObject(j).toString();
                                    InputWidgetDataModel idm = new Gson().fromJson(jsonString, InputWidgetDataModel.class);
                                    InputWidgetDataModel.WidgetProperties[] widgetProperties2 = idm.getProperties();

                                    Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap2 = new HashMap<>();
                                    for (InputWidgetDataModel.WidgetProperties widgetProperties3 : widgetProperties2)
                                    {
                                        widgetPropertiesMap2.put(widgetProperties3.getName(), widgetProperties3);
                                    }
                                    // Creation again uses the card's property list; a null view is
                                    // logged below while the remaining children still build.
                                    View view = getDynamicView(idm.getWidget(), widgetPropertiesArr); //widgetProperties for card layout
                                    if (view != null)
                                    {
                                        applyProperties(table, view, widgetProperties2);
                                        // Rich text default, handled by the same rule as in the
                                        // panel branch.
                                        if ("android.widget.RichTextEditor".equals(idm.getWidget()))
                                        {
                                            for (InputWidgetDataModel.WidgetProperties wida : widgetProperties2)
                                            {
                                                String wName2 = wida.getName().toUpperCase();
                                                String value2 = wida.getValue();
                                                String[] wValues2 = wida.getValues();

                                                switch (wName2)
                                                {

                                                    case "DEFAULT":
                                                        if (view instanceof RTEditText)
                                                        {
                                                            RTEditText rtEditText = (RTEditText) view;
                                                            boolean is_image_present = false;
                                                            try
                                                            {
                                                                // collect remote images referenced in the rich text
                                                                String regex = "(?<=<img src=\")[^\"]*";
                                                                Pattern p = Pattern.compile(regex);
                                                                Matcher m = p.matcher(value2);
                                                                while (m.find())
                                                                {
                                                                    String match = m.group();
                                                                    is_image_present = true;
                                                                    JSONObject jsonObject = new JSONObject();
                                                                    jsonObject.put("rte_id", String.valueOf(view.getId()));
                                                                    jsonObject.put("media_remote_path", match);
                                                                    jsonObject.put("media_local_path", "");
                                                                    jsonObject.put("media_value", value2);
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                            if (!is_image_present)
                                                            {
                                                                rtEditText.setRichTextEditing(true, value2);
                                                            }
                                                        }
                                                        break;

                                                    case "READ_ONLY":
                                                        break;
                                                }
                                            }
                                        }

                                        // hl ends up as the horizontal row this child joins, or
                                        // null; the flag is set only when that row is new and must
                                        // itself be added to the table.
                                        LinearLayout hl = null;
                                        boolean isAddingToHorizontalLayout = false;

                                        // Second pass over the child's properties for card-only
                                        // layout rules; it runs after applyProperties, so the tag
                                        // set by ID here replaces any tag applyProperties set.
                                        for (InputWidgetDataModel.WidgetProperties wida : widgetProperties2)
                                        {
                                            String wName2 = wida.getName().toUpperCase();
                                            String value2 = wida.getValue();
                                            final String[] wValues2 = wida.getValues();

                                            switch (wName2)
                                            {
                                                // The child starts hidden; a SHOW_REMAINING_WIDGETS
                                                // control whose values list this child's ID tag can
                                                // reveal it.
                                                case "SHOW_ON_CLICK":
                                                    view.setVisibility(View.GONE);
                                                    break;
                                                // Makes this child a toggle for the views whose tags
                                                // are listed in its values, searched only within
                                                // this card's table and its descendants.
                                                case "SHOW_REMAINING_WIDGETS":
                                                    final String[] tempValues = wValues2;
                                                    view.setOnClickListener(new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                        {
                                                            // The toggle's state lives in its own tag: anything
                                                            // but "expanded", including a tag from ID or no tag,
                                                            // counts as collapsed, so the first click shows the
                                                            // listed views. With values ["more1", "more2"],
                                                            // clicks alternate between showing and hiding both,
                                                            // and the ID tag is replaced by the state word after
                                                            // the first click.
                                                            final Object tag = view.getTag();

                                                            if (tag != null && view.getTag().toString().equals("expanded"))
                                                            {
                                                                for (int countIndex = 0; countIndex < tempValues.length; countIndex++)
                                                                {
                                                                    // A listed tag with no matching view is skipped.
                                                                    if(table.findViewWithTag(tempValues[countIndex]) != null){
                                                                        table.findViewWithTag(tempValues[countIndex]).setVisibility(View.GONE);
                                                                    }

                                                                }
                                                                view.setTag("collapsed");
                                                            }
                                                            else
                                                            {
                                                                for (int countIndex = 0; countIndex < tempValues.length; countIndex++)
                                                                {
                                                                    if(table.findViewWithTag(tempValues[countIndex]) != null){
                                                                        table.findViewWithTag(tempValues[countIndex]).setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                                view.setTag("expanded");
                                                            }
                                                        }
                                                    });
                                                    break;
                                                // This tag is what SHOW_REMAINING_WIDGETS looks up
                                                // with findViewWithTag.
                                                case "ID":
                                                    view.setTag(value2);
                                                    break;
                                                // Children naming the same group share one
                                                // horizontal LinearLayout tagged with the group
                                                // name: the first creates it, later ones find it
                                                // within the card's table and join it. For example
                                                // three children with group "row1" end up side by
                                                // side in one row, each with weight 1.
                                                case "HORIZONTALGROUP":
                                                    hl = table.findViewWithTag(value2);
                                                    if (hl == null)
                                                    {
                                                        hl = new LinearLayout(context);
                                                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                                        hl.setLayoutParams(llp);
                                                        hl.setOrientation(LinearLayout.HORIZONTAL);
                                                        hl.setWeightSum(1);
                                                        hl.setTag(value2);
                                                        isAddingToHorizontalLayout = true;
                                                    }
                                                    break;
                                            }
                                        }

                                        // First member: the new row goes into the table at this
                                        // child's position, with the child inside it.
                                        if (isAddingToHorizontalLayout == true)
                                        {
                                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams2.weight = 1.0f;
                                            view.setLayoutParams(layoutParams2);
                                            hl.addView(view);
                                            table.addView(hl);
                                        }
                                        else if (hl != null)
                                        {
                                            // Later member: joins the existing row wherever that
                                            // row already sits in the table.
                                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams2.weight = 1.0f;
                                            view.setLayoutParams(layoutParams2);
                                            hl.addView(view);
                                        }
                                        else
                                        {
                                            // Ungrouped children go straight into the table.
                                            table.addView(view);
                                        }

                                        // Recording comes after placement here, so a SuperSpinner
                                        // child is still added to the card's layout but not
                                        // recorded.
                                        if (!(view instanceof SuperSpinner))
                                        {
                                            viewWidgetPropertiesMap.put(view, widgetPropertiesMap2);
                                            widgetToWidgetPropertiesMap.put(idm.getWidget(), widgetPropertiesMap2);
                                        }
                                    }
                                    else
                                    {
                                        Log.e(TAG, "Unable to get VIEW for widget:" + idm.getWidget());
                                    }
                                }

                                // The card itself is recorded only inside the CARDWIDGETS case,
                                // against the card's own map, so a card without that property is
                                // shown but never recorded.
                                viewWidgetPropertiesMap.put(cardView, widgetPropertiesMap);
                                widgetToWidgetPropertiesMap.put(inputWidgetDataModel.getWidget(), widgetPropertiesMap);
                                break;
                        }
                    }

                    // The inner table joins the card, and the card joins tl, only after every
                    // property; an exception earlier skips both.
                    cardView.addView(table);
                    tl.addView(cardView);
                }
                catch (Exception e)
                {
                    // Failures in the card branch are logged and the loop moves on to the next
                    // input.
                    Log.e(TAG, e.toString());
                }
            }
            else
            {
                // Plain widget: one view created from the widget string, styled against tl, and
                // placed in this input's TableRow.
                View view     = getDynamicView(inputWidgetDataModel.getWidget(), widgetPropertiesArr);
                if (view != null)
                {
                    // Properties go on before the view is placed, so a list replacement row that
                    // applyProperties adds to tl sits above this input's own row.
                    applyProperties(tl, view, widgetPropertiesArr);

                    // Rich text default for a top-level editor, with the same rule as in the
                    // panel: the text is set only when no img src is found.
                    if ("android.widget.RichTextEditor".equals(inputWidgetDataModel.getWidget()))
                    {
                        for (InputWidgetDataModel.WidgetProperties wida : widgetPropertiesArr)
                        {
                            String wName2 = wida.getName().toUpperCase();
                            String value2 = wida.getValue();
                            String[] wValues2 = wida.getValues();
                            switch (wName2)
                            {

                                case "DEFAULT":
                                    if (view instanceof RTEditText)
                                    {
                                        RTEditText rtEditText = (RTEditText) view;
                                        boolean is_image_present = false;
                                        try
                                        {
                                            // collect remote images referenced in the rich text
                                            String regex = "(?<=<img src=\")[^\"]*";
                                            Pattern p = Pattern.compile(regex);
                                            Matcher m = p.matcher(value2);
                                            while (m.find())
                                            {
                                                String match = m.group();
                                                is_image_present = true;
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("rte_id", String.valueOf(view.getId()));
                                                jsonObject.put("media_remote_path", match);
                                                jsonObject.put("media_local_path", "");
                                                jsonObject.put("media_value", value2);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        if (!is_image_present)
                                        {
                                            rtEditText.setRichTextEditing(true, value2);
                                        }
                                    }
                                    break;

                                case "READ_ONLY":
                                    break;
                            }
                        }

                    }



                    // Note this view should not be of a spinner
                    if (!(view instanceof SuperSpinner))
                    {
                        // For a plain Spinner the LIST handling in applyProperties has already
                        // removed this view from the map and recorded its replacement; this put
                        // records the hidden original again, so both end up in the map.
                        viewWidgetPropertiesMap.put(view, widgetPropertiesMap);
                        widgetToWidgetPropertiesMap.put(inputWidgetDataModel.getWidget(), widgetPropertiesMap);

                        // applyProperties skips the row layout params for a RatingBar, and WIDTH
                        // gives it LinearLayout params, which fit the LinearLayout wrapper made
                        // here.
                        if (view instanceof RatingBar)
                        {
                            LinearLayout ll = new LinearLayout(context);
                            TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            ll.setLayoutParams(lp);
                            ll.addView(view);
                            tablerow.addView(ll);
                        }
                        else
                        {
                            tablerow.addView(view);
                        }

                    }
                }
                else //if view != null
                {
                    Log.e(TAG, "Unable to get VIEW for widget:" + inputWidgetDataModel.getWidget());
                }

                // The row is added even when no view was made or the view is a SuperSpinner,
                // leaving an empty row in those cases.
                tl.addView(tablerow);
            }

        }

        // The same table passed to the constructor, now with every input appended.
        return this.tl;
    }

    /**
     * This function generates a view dynamically from the widget name
     *
     * @param widgetName Type of view to be returned
     * @param p_arrObj     Properties of view
     * @return View generated view
     */
    public View getDynamicView(String widgetName, InputWidgetDataModel.WidgetProperties[] p_arrObj)
    {
        View view = null;
        Class classDefinition;
        Constructor classVWConstructor;
        Object classObject;
        try
        {
            // These three input kinds are shown as plain buttons, created by reflection further
            // down.
            if (widgetName.equals("FileInput"))
            {
                widgetName = "android.widget.Button";
            }
            if(widgetName.equals("IdentityInput") )
            {
               widgetName = "android.widget.Button";

            }
            if(widgetName.equals("ISBNIdentityInput"))
            {
                widgetName = "android.widget.Button";
            }

            // The asset picker is built and initialized directly and returned, skipping the name
            // rewriting below.
            if(widgetName.equals("AssetPickerInput"))
            {
                AssetPickerView apv = new AssetPickerView(context,parentActivity);
                apv.initView();
                return apv;
            }


            // These two checks run before the android.widget prefix is added, so they match only
            // the full names; a bare AutoCompleteTextView is prefixed later and created by
            // reflection as the standard class.
            if (widgetName.equals("android.widget.AutoCompleteTextView")) // handles the right side image
            {
                final CustomAutoCompleteTextView customAutoCompleteTextView = new CustomAutoCompleteTextView(parentActivity);
                customAutoCompleteTextView.setSingleLine(true);
                customAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                // Tapping the right-hand close icon clears any text, and taps on other positions
                // do nothing; applyProperties later removes both the icon and this listener.
                customAutoCompleteTextView.setDrawableClickListener(new CustomAutoCompleteTextView.DrawableClickListener()
                {
                    public void onClick(DrawablePosition target)
                    {
                        switch (target)
                        {
                            case RIGHT:
                                if (customAutoCompleteTextView.getText().toString().length() > 0)
                                {
                                    customAutoCompleteTextView.setText("");
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
                return customAutoCompleteTextView;
            }
            else if (widgetName.equals("android.widget.WidgetSearch"))
            {
                // Search field: a single-line CustomEditText with a close icon and no click
                // handler set here.
                CustomEditText customEditText = new CustomEditText(parentActivity);
                customEditText.setSingleLine(true);
                customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_close, 0);
                return customEditText;
            }
            else if (widgetName.equals("MultiChoiceListView"))
            {
                // Rewritten to a full name so the prefix step leaves it alone, then returned by
                // the MultiChoiceListLayout check below.
                widgetName = "me.twig.twigme.helpers.MultiChoiceListView";
            }
            else if (widgetName.equals("UploadFileWidget"))
            {
                widgetName = "me.twig.twigme.helpers.UploadFileWidget";
            }
            // Any name without a dot is treated as a class in android.widget; for example EditText
            // becomes android.widget.EditText, which is rewritten again below to CustomEditText,
            // while TextView stays a standard TextView.
            if (widgetName.equals("ResetPasswordInput"))
            {
                widgetName = "android.widget.Button";
            }
            else
            {
                if (!widgetName.contains("."))
                {
                    widgetName = "android.widget." + widgetName;
                }
            }

            // RichTextEditor becomes the rich text editor class, created by reflection below.
            if (widgetName.equals("android.widget.RichTextEditor"))
            {
                widgetName = "me.twig.rte.rteditor.RTEditText";
            }

            // SuperSpinner inputs are served by a LocalAutoComplete, which applyProperties fills
            // from the LIST metadata.
            if (widgetName.equals("android.widget.SuperSpinner"))
            {
                return new LocalAutoComplete(parentActivity);
            }

            // Both contact input names map to classes in this package and are created by
            // reflection like any other name.
            if (widgetName.equals("android.widget.ContactPickerEditText"))
            {
                widgetName = "me.twig.twigme.helpers.CustomEditText";
            }

            if (widgetName.equals("android.widget.ContactsCompletionView"))
            {
                widgetName = "me.twig.twigme.helpers.ContactsCompletionView";
            }

            // Returns a vertical MultiChoiceListLayout; its checkboxes come from the LIST metadata
            // in applyProperties.
            if (widgetName.equals("me.twig.twigme.helpers.MultiChoiceListView"))
            {
                MultiChoiceListLayout multiChoiceListLayout = new MultiChoiceListLayout(parentActivity);
                multiChoiceListLayout.setOrientation(LinearLayout.VERTICAL);
                return multiChoiceListLayout;
            }

            if (widgetName.equals("me.twig.twigme.helpers.UploadFileWidget"))
            {
                // Only a READ_ONLY value of true, in any case, makes the widget non-editable here;
                // applyProperties then calls setEnable(false) on every upload widget regardless.
                boolean isEditable = !hasPropertyOfWidget(p_arrObj, "READ_ONLY", true);
                UploadFileWidget uploadFileWidget = new UploadFileWidget(parentActivity);
                uploadFileWidget.setEnable(isEditable);
                uploadFileWidget.createFileWidget();
                return uploadFileWidget;
            }

            // The time input is a clickable text field with a clock icon rather than a TimePicker;
            // without focus or a key listener it cannot be typed into, and long-press is off.
            if (widgetName.equals("android.widget.TimePicker"))
            {
                CustomEditText customDateTimePicker = new CustomEditText(parentActivity);
                customDateTimePicker.setFocusable(false);
                customDateTimePicker.setClickable(true);
                customDateTimePicker.setSingleLine(true);
                customDateTimePicker.setInputType(InputType.TYPE_CLASS_DATETIME);
                customDateTimePicker.setKeyListener(null);
                customDateTimePicker.setLongClickable(false);
                customDateTimePicker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_access_time, 0);
                return customDateTimePicker;
            }

            // The date input is the same non-typable field with a calendar icon.
            if (widgetName.equals("android.widget.DatePicker"))
            {
                CustomEditText customDateTimePicker = new CustomEditText(parentActivity);
                customDateTimePicker.setFocusable(false);
                customDateTimePicker.setClickable(true);
                customDateTimePicker.setSingleLine(true);
                customDateTimePicker.setInputType(InputType.TYPE_CLASS_DATETIME);
                customDateTimePicker.setKeyListener(null);
                customDateTimePicker.setLongClickable(false);
                customDateTimePicker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_event, 0);
                return customDateTimePicker;
            }

            // The date-time input uses the DateTimePicker class, set up like the date and time
            // fields; applyProperties fills it from DEFAULT.
            if (widgetName.equals("android.widget.DateTimePicker"))
            {
                DateTimePicker datetimePicker = new DateTimePicker(parentActivity);
                datetimePicker.setFocusable(false);
                datetimePicker.setClickable(true);
                datetimePicker.setSingleLine(true);
                datetimePicker.setInputType(InputType.TYPE_CLASS_DATETIME);
                datetimePicker.setKeyListener(null);
                datetimePicker.setLongClickable(false);
                datetimePicker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_access_time, 0);
                return datetimePicker;
            }

            // The color input is the same non-typable field with a color icon, without a date-time
            // input type.
            if (widgetName.equals("android.widget.ColorPicker"))
            {
                CustomEditText customDateTimePicker = new CustomEditText(parentActivity);
                customDateTimePicker.setFocusable(false);
                customDateTimePicker.setClickable(true);
                customDateTimePicker.setSingleLine(true);
                customDateTimePicker.setKeyListener(null);
                customDateTimePicker.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_change_color, 0);
                return customDateTimePicker;
            }

            // Plain EditText inputs become CustomEditText, the type that WIDGET_HELP and
            // CONTACTTYPE act on in applyProperties.
            if (widgetName.equals("android.widget.EditText"))
            {
                widgetName = "me.twig.twigme.helpers.CustomEditText";
            }

            // Loads the class without running its static initializer; a class that is not a View
            // is logged and returns null instead of failing at the cast.
            classDefinition = Class.forName(widgetName, false, getClass().getClassLoader());
            if (!View.class.isAssignableFrom(classDefinition))
            {
                Log.e(TAG, "Widget is not a view: " + widgetName);
                return null;
            }
            // The class needs a public constructor taking a single Context, and parentActivity is
            // passed as that Context.
            classVWConstructor = classDefinition.getConstructor(Context.class);
            Object argList[] = new Object[1];
            argList[0] = parentActivity;
            classObject = classVWConstructor.newInstance(argList);
            view = (View) classObject;
        }
        catch (Exception exception)
        {
            // Any failure, such as an unknown class name or a missing constructor, is logged and
            // yields null, which every caller here logs and skips.
            view = null;
            Log.e(TAG, exception.toString());
        }
        return view;
    }

    /**
     * apply properties on dynamic view which are fetched from JSON
     *
     * @param tl      tablelayout that contains the dynamic views
     * @param view    the dynamic view in which we need to apply properties
     * @param p_arrObj properties of the view
     */
    public void applyProperties(TableLayout tl, View view, InputWidgetDataModel.WidgetProperties[] p_arrObj)
    {
        // Every view except a RatingBar gets row params of full width, wrapped height and weight 1
        // with a 3 dp margin; at density 2.0 that margin is 6 px.
        final double scale = context.getResources().getDisplayMetrics().density;
        TableRow.LayoutParams lprams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        int margin = (int) (3 * scale);
        lprams.setMargins(margin, margin, margin, margin);

        if (!(view instanceof RatingBar))
        {
            view.setLayoutParams(lprams);
        }

        // Type checks are taken once up front and reused by the property cases below.
        boolean isEditText = view instanceof EditText;
        boolean isAutocompleteTextView = view instanceof CustomAutoCompleteTextView;
        boolean isRatingBar = view instanceof RatingBar;
        //set read only at start
        if (isAutocompleteTextView)
        {
            // Recognized inputs start disabled, and nothing in this method enables them again. The
            // chain stops at the first type that matches; the custom autocomplete also loses its
            // clear icon and that icon's tap handler.
            CustomAutoCompleteTextView s = (CustomAutoCompleteTextView) view;
            s.setEnabled(false);
            s.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            s.setDrawableClickListener(null);
        }
        else if (view instanceof LocalAutoComplete)
        {
            // The local autocomplete is disabled and its clear button hidden; a matching DEFAULT
            // under LIST shows the button again.
            LocalAutoComplete s = (LocalAutoComplete) view;
            s.setEnabled(false);
            s.hideClearButton();
        }
        else if (view instanceof EditText)
        {
            ((EditText) view).setEnabled(false);
        }
        else if (isRatingBar)
        {
            ((RatingBar) view).setEnabled(false);
        }
        else if (view instanceof CheckBox)
        {
            ((CheckBox) view).setEnabled(false);
        }
        else if (view instanceof DateTimePicker)
        {
            ((DateTimePicker) view).setEnabled(false);
        }
        else if (view instanceof DatePicker)
        {
            ((DatePicker) view).setEnabled(false);
        }
        else if (view instanceof TimePicker)
        {
            ((TimePicker) view).setEnabled(false);
        }
        else if (view instanceof RadioGroup)
        {
            ((RadioGroup) view).setEnabled(false);
        }
        else if (view instanceof ContactsCompletionView)
        {
            ((ContactsCompletionView) view).setEnabled(false);
        }
        else if (view instanceof UploadFileWidget)
        {
            ((UploadFileWidget) view).setEnable(false);
        } else if (view instanceof MultiChoiceListLayout)
        {
            ((MultiChoiceListLayout) view).setEnabled(false);
        }


        // Base look for every EditText, applied before the property loop so properties such as
        // MULTILINE, NUMBERTYPE or INPUTTYPEPASSWORD can override the input type.
        if (isEditText)
        {
            EditText editText = (EditText) view;
            //apply general properties of textview
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);

            // The same params object is reused with only a 10 dp bottom margin, replacing the 3 dp
            // margins for edit texts.
            lprams.setMargins(0, 0, 0, (int) (10 * scale));
            editText.setLayoutParams(lprams);

            // 6 dp padding on the sides, none above or below, and 15 sp text.
            int padding = (int) (6 * scale);
            editText.setPadding(padding, 0, padding, 0);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            //set Background(highliting the edit text)
            editText.setBackground(ContextCompat.getDrawable(context, R.drawable.edit_text_box_interaction_light_round));
        }

        // Properties are applied in array order, so when two touch the same setting the later one
        // wins; for example CONTACTTYPE after ID decides the view id. Names are upper-cased first,
        // so text_size and TEXT_SIZE reach the same case.
        for (InputWidgetDataModel.WidgetProperties wi : p_arrObj)
        {
            String wName = wi.getName().toUpperCase();
            String value = wi.getValue();
            String[] wValues = wi.getValues();
            InputWidgetDataModel.WidgetMetadata[] widgetMetadata = wi.getMetadata();

            switch (wName)
            {
                // TEXT is tried against EditText first, then any other TextView; CheckBox and
                // Button are TextView subclasses, so their text goes through the HTML branch too.
                case "TEXT":
                    if (isEditText)
                    {
                        ((EditText) view).setText(value);
                    }
                    else if (view instanceof TextView)
                    {
                        TextView t = ((TextView) view);
                        // A null value shows empty text; otherwise the HTML is rendered and
                        // LinkMovementMethod makes any links in it tappable.
                        CharSequence s = value == null ? "" : Html.fromHtml(value);
                        t.setText(s);

                        t.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    else if (view instanceof CheckBox)
                    {
                        ((CheckBox) view).setText(value);
                    }
                    else if (view instanceof Button)
                    {
                        ((Button) view).setText(value);
                    } else if (view instanceof UploadFileWidget)
                    {
                        ((UploadFileWidget) view).setUploadButtonText(value);
                    }
                    break;

                // INPUTTYPE is accepted and ignored.
                case "INPUTTYPE":
                    break;
                // Password entry: the text class with the password variation, plus the masking
                // transformation.
                case "INPUTTYPEPASSWORD":
                    if (isEditText)
                    {
                        EditText et = (EditText) view;
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    ((EditText) view).setTransformationMethod(PasswordTransformationMethod.getInstance());

                    break;

                // GONE removes the view from the layout as well as hiding it.
                case "HIDDEN":
                    view.setVisibility(View.GONE);
                    break;

                // Only the string true, in any case, keeps unlimited multi-line entry; any other
                // value, including null, makes the field single-line.
                case "MULTILINE":
                    if (isEditText)
                    {
                        if (value != null && value.equalsIgnoreCase("true"))
                        {
                            EditText editText = (EditText) view;
                            editText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            editText.setSingleLine(false);
                            editText.setMaxLines(Integer.MAX_VALUE);
                        }
                        else
                        {
                            ((EditText) view).setSingleLine(true);
                        }
                    }
                    break;
                // DECIMAL, in any case, allows a decimal point; any other value, including null,
                // allows whole numbers only.
                case "NUMBERTYPE":
                    if (isEditText)
                    {
                        if (value != null && value.equalsIgnoreCase("DECIMAL"))
                        {
                            ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }
                        else // for all other cases
                        {
                            ((EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }
                    break;
                case "ICON":
                    if (view instanceof Button)
                    {
                        // The icon is resolved by mipmap name; a name that does not exist gives 0
                        // and the button keeps no icon.
                        int iconId = context.getResources().getIdentifier(value, "mipmap", context.getPackageName());
                        if (iconId != 0)
                        {
                            Button tempTextViewHolder = (Button) view;
                            tempTextViewHolder.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                            tempTextViewHolder.setCompoundDrawablePadding(15);
                        }
                    }
                    break;
                case "ID":
                    // Rich text editors are switched to multi-line when they carry an ID.
                    if (view instanceof RTEditText)
                    {
                        ((RTEditText) view).setSingleLine(false);
                    }
                    // The id is the string's hashCode, so equal ID strings always give equal ids;
                    // for example "ab" gives 97 * 31 + 98 = 3105. Only a CustomEditText also gets
                    // the string itself as its tag.
                    view.setId(value.hashCode());
                    if (view instanceof CustomEditText)
                    {
                        view.setTag(value);
                    }

                    break;

                case "TEXT_SIZE":
                    // TEXT_SIZE is a whole number of sp; a value such as 14.5 makes
                    // Integer.parseInt throw, which is printed and leaves the size unchanged.
                    try
                    {
                        if (view instanceof TextView)
                        {
                            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(value));
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case "TEXT_BOLD":
                    // Bold keeps the current typeface family and asks for its bold style.
                    if (view instanceof TextView)
                    {
                        ((TextView) view).setTypeface(((TextView) view).getTypeface(), Typeface.BOLD);
                    }
                    break;
                case "TEXT_ITALIC":
                    ((TextView) view).setTypeface(((TextView) view).getTypeface(), Typeface.ITALIC);
                    break;
                case "TEXT_BOLD_ITALIC":
                    ((TextView) view).setTypeface(((TextView) view).getTypeface(), Typeface.BOLD_ITALIC);
                    break;
                // The underline flag is ORed into the existing paint flags, so flags already set
                // are kept.
                case "TEXT_UNDERLINE":
                    ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    break;
                case "TEXT_COLOR": //uses the last 6 characters as the hex color
                    if (value.length() >= 6)
                    {
                        // For example "#FF112233" and "112233" both give #112233; a value shorter
                        // than six characters is ignored.
                        int color = Color.parseColor("#" + value.substring(value.length() - 6));
                        ((TextView) view).setTextColor(color);
                    }
                    break;
                case "HINT":
                    // HINT applies to edit texts, contact token fields and the custom
                    // autocomplete; the three checks run independently, so one view can match more
                    // than one.
                    if (isEditText)
                    {
                        ((EditText) view).setHint(value);
                    }
                    if (view instanceof ContactsCompletionView)
                    {
                        ((ContactsCompletionView) view).setHint(value);
                    }
                    if(isAutocompleteTextView)
                    {
                        CustomAutoCompleteTextView auto = (CustomAutoCompleteTextView) view;
                        auto.setHint(value);
                    }
                    break;

                case "MAX":
                    // MAX sets both the maximum and the star count, so "5" gives five stars;
                    // DEFAULT later allows half steps, so "3.5" shows three and a half. A
                    // non-numeric value throws out of this method.
                    if (isRatingBar)
                    {
                        ((RatingBar) view).setMax(Integer.parseInt(value));
                        ((RatingBar) view).setNumStars(Integer.parseInt(value));
                    }
                    break;
                case "WIDTH":
                    // The WIDTH value is not read; it only gives a RatingBar wrapped-size
                    // LinearLayout params with the same 3 dp margin, which fit the LinearLayout
                    // the caller wraps it in.
                    if (isRatingBar)
                    {
                        LinearLayout.LayoutParams llprams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llprams2.setMargins(margin, margin, margin, margin);
                        ((RatingBar) view).setLayoutParams(llprams2);
                    }
                    break;

                case "CALENDAR":
                    // Boolean.parseBoolean makes only true, in any case, show the calendar view.
                    if (view instanceof DatePicker)
                    {
                        ((DatePicker) view).setCalendarViewShown(Boolean.parseBoolean(value));
                    }
                    break;

                case "BUTTONS":   //wvalues
                    // Adds one disabled RadioButton per entry in values, in order; DEFAULT can
                    // select only a button that already exists, so BUTTONS must come before
                    // DEFAULT in the property array.
                    if (view instanceof RadioGroup)
                    {
                        for (String buttonName : wValues)
                        {
                            RadioButton radioButton1 = new RadioButton(parentActivity);
                            radioButton1.setText(buttonName);
                            radioButton1.setEnabled(false);
                            ((RadioGroup) view).addView(radioButton1);
                        }
                    }
                    break;


                // DEFAULT fills in the current value, in a format that depends on the view type;
                // the first matching branch wins.
                case "DEFAULT":
                    if (view instanceof RTEditText)
                    {
                        // rich text default is applied by the caller
                    }
                    else if (view instanceof ContactsCompletionView)
                    {
                        // expects a JSON array of objects with "title", "subtitle", "imgurl" and "select"
                        try
                        {
                            ((ContactsCompletionView) view).setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);

                            // Each array element becomes one token. An element missing a key ends
                            // the loop, so tokens before it stay and those after it are skipped;
                            // with three elements where the second lacks imgurl, only the first
                            // token is added.
                            JSONArray defaultJsonArray = new JSONArray(value);
                            for (int j = 0; j < defaultJsonArray.length(); j++)
                            {
                                try
                                {
                                    JSONObject jsonObj = defaultJsonArray.getJSONObject(j);

                                    String title = jsonObj.getString("title");
                                    String subtitle = jsonObj.getString("subtitle");
                                    String imgurl = jsonObj.getString("imgurl");
                                    String select = jsonObj.getString("select");

                                    SearchSuggestionModel suggestion = new SearchSuggestionModel(title, subtitle, imgurl, select);
                                    ((ContactsCompletionView) view).addObject(suggestion);
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "JSON syntax error");
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A value that is not a JSON array adds no tokens.
                            Log.e(TAG, "JSON syntax error");
                        }
                    }
                    else if (isAutocompleteTextView)
                    {

                            // The autocomplete DEFAULT is a single JSON object, not an array, with
                            // title, subtitle, imgurl and select; it becomes the only adapter
                            // entry, the title is shown as text and select is kept as the tag.
                            CustomAutoCompleteTextView autoCompleteTextView= (CustomAutoCompleteTextView) view;

                            autoCompleteTextView.setPerformInitialAutoSearch(false);
                            JSONObject jsonObject = null;
                            try
                            {
                                jsonObject = new JSONObject(value);
                                String title = jsonObject.getString("title");
                                String subtitle = jsonObject.getString("subtitle");
                                String imgurl = jsonObject.getString("imgurl");
                                String select = jsonObject.getString("select");


                                SearchSuggestionModel model = new SearchSuggestionModel(title, subtitle, imgurl, select);


                                ArrayList<SearchSuggestionModel> models = new ArrayList<SearchSuggestionModel>();
                                models.add(model);

                                AutoCompleteTextViewAdapter autoCompleteTextViewAdapter = new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, models);
                                autoCompleteTextView.setAdapter(autoCompleteTextViewAdapter);
                                autoCompleteTextView.setText(model.getTitle());
                                autoCompleteTextView.setTag(model.getSelect());
                                // With READ_ONLY set to true, the dropdown is also dismissed right
                                // after the text is set.
                                if(hasPropertyOfWidget(p_arrObj, "READ_ONLY", true)){
                                    autoCompleteTextView.dismissDropDown();
                                }
                            }
                            catch (Exception e)
                            {
                                // A malformed or incomplete object leaves the text and adapter as
                                // they were; only the setPerformInitialAutoSearch call has run.
                                Log.e(TAG, "JSON syntax error");
                            }





                    }
                    else if (view instanceof DateTimePicker)
                    {
                        // The DateTimePicker DEFAULT is read in yyyy-MM-dd HH:mm:ss and shown in
                        // that same pattern after Utils.convertDateTimeLocal.
                        Calendar.getInstance().getTimeZone();
                        ((DateTimePicker) view).setText(Utils.convertDateTimeLocal(value, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
                    }
                    else if (isEditText)
                    {
                        ((EditText) view).setText(value);
                    }
                    else if (isRatingBar)
                    {
                        ((RatingBar) view).setStepSize(Float.parseFloat("0.5"));
                        ((RatingBar) view).setRating(Float.parseFloat(value));
                    }
                    else if (view instanceof CheckBox)
                    {
                        ((CheckBox) view).setChecked(Boolean.parseBoolean(value));
                    }
                    else if (view instanceof DatePicker)
                    {
                        // Day, month and year come from Utils helpers and go into updateDate in
                        // year, month, day order.
                        int dayOfMonth = Utils.getDayFromDateString(value);
                        int monthOfYear = Utils.getMonthFromDateString(value);
                        int year = Utils.getYearFromDateString(value);
                        ((DatePicker) view).updateDate(year,monthOfYear,dayOfMonth);
                    }
                    else if (view instanceof TimePicker)
                    {
                        // Hour and minute come from Utils helpers and are set separately on the
                        // TimePicker.
                        int hour = Utils.getHourFromTimeString(value);
                        int minutes = Utils.getMinutesFromTimeString(value);
                        ((TimePicker) view).setCurrentHour(hour);
                        ((TimePicker) view).setCurrentMinute(minutes);
                    }
                    else if (view instanceof RadioGroup)
                    {
                        // Checks each RadioButton whose text equals the value exactly, case
                        // included; the loop does not stop, so with duplicate texts the last one
                        // ends up selected.
                        RadioGroup l = (RadioGroup) view;
                        int count = l.getChildCount();
                        for (int ii = 0; ii < count; ii++)
                        {
                            View o = l.getChildAt(ii);
                            if (o instanceof RadioButton)
                            {
                                if (((RadioButton) o).getText().equals(value))
                                {
                                    l.check(o.getId());
                                }
                            }
                        }
                    }
                    else if (view instanceof UploadFileWidget)
                    {
                        ((UploadFileWidget) view).setDefaultValue(value);
                    }
                    break;

                case "MULTI_UPLOAD_ENABLED":
                    // Multi upload is switched on only by the exact lower-case string true; any
                    // other value leaves the widget's own setting.
                    if (view instanceof UploadFileWidget && "true".equals(value))
                    {
                        ((UploadFileWidget) view).setMultiUploadEnabled(true);
                    }
                    break;
                case "MAX_MULTI_UPLOAD":
                    // A limit that is not a whole number is printed and ignored.
                    if (view instanceof UploadFileWidget)
                    {
                        try
                        {
                            ((UploadFileWidget) view).setMaxMultiUpload(Integer.parseInt(value));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "UPLOAD_TO_API_FIRST":
                    // The same exact true rule as MULTI_UPLOAD_ENABLED.
                    if (view instanceof UploadFileWidget && "true".equals(value))
                    {
                        ((UploadFileWidget) view).setUpload_to_api_first(true);
                    }
                    break;
                case "UPLOAD_URL":
                    // The upload target, HTTP method and JSON payload are passed to the upload
                    // widget as given, with no checks here.
                    if (view instanceof UploadFileWidget)
                    {
                        ((UploadFileWidget) view).setUpload_url(value);
                    }
                    break;
                case "UPLOAD_HTTP_METHOD":
                    if (view instanceof UploadFileWidget)
                    {
                        ((UploadFileWidget) view).setUpload_http_method(value);
                    }
                    break;
                case "UPLOAD_JSON_DATA":
                    if (view instanceof UploadFileWidget)
                    {
                        ((UploadFileWidget) view).setUpload_json_data(value);
                    }
                    break;

                case "BACKGROUDCOLOR":
                    // BACKGROUDCOLOR here applies only to the multi-choice list; a color
                    // Color.parseColor rejects is printed and ignored.
                    if (view instanceof MultiChoiceListLayout)
                    {
                        try
                        {
                            ((MultiChoiceListLayout) view).setBackgroundColor(Color.parseColor(value));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "CONTACTTYPE":
                    // Contact fields take their id from the contact type's hashCode, replacing any
                    // id from an earlier ID property, and get a single line and a phone-contact
                    // icon.
                    if (view instanceof CustomEditText)
                    {
                        view.setId(value.hashCode());
                        CustomEditText customEditText = (CustomEditText) view;
                        customEditText.setSingleLine(true);
                        customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_contact_phone, 0);

                    }
                    break;
                case "METADATA":
                    if (view instanceof ContactsCompletionView)
                    {
                        // For a token field the METADATA value is not read; it only sets
                        // multi-line text without suggestions, 19 sp text, no duplicate tokens and
                        // no collapsing.
                        ContactsCompletionView contactsCompletionView = (ContactsCompletionView) view;
                        contactsCompletionView.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        contactsCompletionView.setTextSize(19);
                        contactsCompletionView.allowDuplicates(false);
                        contactsCompletionView.allowCollapse(false);
                    }
                    else if(isAutocompleteTextView)
                    {
                        final CustomAutoCompleteTextView autocomplete = (CustomAutoCompleteTextView) view;
                        // Suggestions start after the first typed character. The value must be a
                        // JSON object with url, method and a jsondata object. A missing one logs a
                        // syntax error. Once typing of at least 2 characters pauses for a second,
                        // the text goes to url as jsondata's searchQuery, and the reply's
                        // data.elements become the suggestions.
                        autocomplete.setThreshold(1);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(value);
                            final String url = jsonObject.getString("url");
                            final String method = jsonObject.getString("method");
                            final JSONObject jsonData = jsonObject.getJSONObject("jsondata");
                            // The fetch helper carries this input's ID and ONCLICKURL, read from
                            // the whole property list, so their position in the array does not
                            // matter.
                            final APILocalHelper localhelper = new APILocalHelper();
                            for (InputWidgetDataModel.WidgetProperties wito : p_arrObj)
                            {
                                String wName2 = wito.getName().toUpperCase();
                                String value2 = wito.getValue();
                                String[] wValues2 = wito.getValues();
                                InputWidgetDataModel.WidgetMetadata[] widgetMetadata2 = wito.getMetadata();
                                if (wName2.equalsIgnoreCase("ID"))
                                {
                                    localhelper.setOnClickId(value2);
                                }
                                if (wName2.equalsIgnoreCase("ONCLICKURL"))
                                {
                                    localhelper.setOnClickUrl(value2);
                                }

                            }
                            // The Handler is bound to the looper of the thread running this
                            // method, and one Runnable is reused for every search, which is what
                            // lets removeCallbacks cancel the pending one.
                            final Handler handler = new Handler();
                            final Runnable search = new Runnable()
                            {
                                public void run()
                                {
                                    // jsonData is serialized only when the search runs, so it
                                    // carries the searchQuery of the latest text change rather
                                    // than the change that scheduled it.
                                    TwigmeAPI.fetch(context, 0, url, method, jsonData.toString(), true, localhelper, new TwigmeAPI.IAPICallback()
                                    {
                                        @Override
                                        public void success(TwigmeAPI.CallResult result)
                                        {
                                            try
                                            {
                                                // The reply must hold data.elements as an array of
                                                // objects with title, subtitle, imgurl and select;
                                                // if any element lacks one, the whole reply is
                                                // dropped with a log and the dropdown is not
                                                // updated.
                                                JSONArray elements = new JSONObject(result.getResponseText()).getJSONObject("data").getJSONArray("elements");
                                                List<SearchSuggestionModel> suggestions = new ArrayList<SearchSuggestionModel>();
                                                for (int i = 0; i < elements.length(); i++)
                                                {
                                                    JSONObject element = elements.getJSONObject(i);
                                                    suggestions.add(new SearchSuggestionModel(element.getString("title"), element.getString("subtitle"), element.getString("imgurl"), element.getString("select")));
                                                }
                                                // An empty result still replaces the adapter and
                                                // opens the dropdown, after a no-result toast.
                                                if (suggestions.isEmpty())
                                                {
                                                    Utils.showToast(context, context.getString(R.string.noResultFound));
                                                }
                                                autocomplete.setAdapter(new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, suggestions));
                                                autocomplete.showDropDown();
                                            }
                                            catch (Exception e)
                                            {
                                                Log.e(TAG, "JSON syntax error");
                                            }
                                        }

                                        @Override
                                        public void failure(TwigmeAPI.CallResult result)
                                        {
                                            // Failures show the failure message as a toast;
                                            // concatenating with an empty string turns a null
                                            // message into the text null.
                                            Utils.showToast(context, "" + result.getFailureMessage());
                                        }
                                    });
                                }
                            };
                            autocomplete.addTextChangedListener(new TextWatcher()
                            {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                                {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    // A picked suggestion's text starts no new search.
                                    if (autocomplete.isPerformingCompletion())
                                    {
                                        return;
                                    }
                                    // Each change cancels the pending search first, so only text
                                    // left unchanged for a full second is sent. Typing ab then abc
                                    // within a second sends one request with abc; text that trims
                                    // to one character, such as "a ", cancels the pending search
                                    // and starts none.
                                    handler.removeCallbacks(search);
                                    if (s.toString().trim().length() > 1)
                                    {
                                        try
                                        {
                                            jsonData.put("searchQuery", s.toString());
                                            handler.postDelayed(search, 1000);
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e(TAG, e.toString());
                                        }
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s)
                                {
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "JSON syntax error");
                        }
                    }
                    break;

                // File input buttons get the bordered primary background, dark primary text, no
                // forced capitals and vertically centered text.
                case "FILETYPE":
                    if (view instanceof Button)
                    {
                        view.setBackgroundResource(R.drawable.button_borders_primary);

                        ((Button) view).setTextColor(Utils.getAttributeColor(context, R.attr.appColorPrimaryDark));
                        ((Button) view).setAllCaps(false);
                        ((Button) view).setGravity(Gravity.LEFT);
                        ((Button) view).setGravity(Gravity.CENTER_VERTICAL);
                    }
                    break;
                case "IDTYPE":
                    // IDTYPE, ISBNTYPE and RESETPASSWORDTYPE share the light primary button look
                    // with dark primary text.
                    if (view instanceof Button)
                    {
                        view.setBackgroundResource(R.drawable.button_primary_light);
                        ((Button) view).setTextColor(Utils.getAttributeColor(context, R.attr.appColorPrimaryDark));
                    }
                    break;
                case "ISBNTYPE":
                    if (view instanceof Button)
                    {
                        view.setBackgroundResource(R.drawable.button_primary_light);
                        ((Button) view).setTextColor(Utils.getAttributeColor(context, R.attr.appColorPrimaryDark));
                    }
                    break;
                case "RESETPASSWORDTYPE":
                    if (view instanceof Button)
                    {
                        view.setBackgroundResource(R.drawable.button_primary_light);
                        ((Button) view).setTextColor(Utils.getAttributeColor(context, R.attr.appColorPrimaryDark));
                    }
                    break;
                // ONCLICKURL does nothing here; the METADATA case reads it from the whole list.
                case "ONCLICKURL":
                    break;

                case "WIDGET_HELP":
                    // A non-blank help text adds an info icon to a CustomEditText; tapping that
                    // icon opens a cancelable dialog with the text over a screen dimmed to 0.75.
                    if (view instanceof CustomEditText)
                    {
                        if (value != null && value.trim().length() != 0)
                        {
                            CustomEditText customEditText = (CustomEditText) view;

                            customEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_info_outline, 0);
                            customEditText.setDrawableClickListener(new CustomEditText.DrawableClickListener()
                            {
                                public void onClick(DrawablePosition target)
                                {
                                    switch (target)
                                    {
                                        case RIGHT:

                                            // value is captured when the listener is created, so
                                            // each field's dialog shows its own help text.
                                            CustomInformationDialog informationDialog = new CustomInformationDialog(parentActivity, value);
                                            informationDialog.setCancelable(true);

                                            WindowManager.LayoutParams lp = informationDialog.getWindow().getAttributes();
                                            lp.dimAmount = 0.75f;
                                            informationDialog.getWindow().setAttributes(lp);
                                            informationDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                            informationDialog.show();

                                            break;

                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                    }
                    break;
                case "LIST":

                    // LIST fills a list-style input from the property's metadata, or from its
                    // values for a plain Spinner and the asset picker; the view type picks the
                    // branch.
                    if (view instanceof LocalAutoComplete)
                    {
                        LocalAutoComplete localAutoComplete = (LocalAutoComplete) view;
                        {
                            List<SearchSuggestionModel> searchSuggestionModelList = new ArrayList<SearchSuggestionModel>();

                            boolean has_dep_id = false;

                            // Each metadata entry becomes one suggestion with its display text,
                            // return object and both dependency ids.
                            for (InputWidgetDataModel.WidgetMetadata metadata : widgetMetadata)
                            {

                                String dep_id;
                                String on_dep_id;
                                String displayText;
                                String returnObject;


                                // a dep_id on any entry marks the list as dependent
                                if (metadata.getDep_id() != null)
                                {
                                    has_dep_id = true;
                                }
                                on_dep_id = metadata.getOn_dep_id();

                                displayText = metadata.getDisplayText();
                                returnObject = metadata.getReturnObject();

                                dep_id = metadata.getDep_id();
                                on_dep_id = metadata.getOn_dep_id();

                                searchSuggestionModelList.add(new SearchSuggestionModel( displayText, returnObject, dep_id, on_dep_id, null, null,true));
                            }

                            // Dependency mode is on when at least one entry has a dep_id.
                            localAutoComplete.setHasDependency(has_dep_id);


                            AutoCompleteTextViewAdapter autoCompleteTextViewAdapter = new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModelList);
                            localAutoComplete.setAdapter(autoCompleteTextViewAdapter);
                            localAutoComplete.setThreshold(0);
                            localAutoComplete.setSingleLine();
                            localAutoComplete.hideClearButton();

                            // DEFAULT is matched ignoring case against the display texts; the
                            // first match becomes the shown text and the chosen suggestion, brings
                            // the clear button back and closes the dropdown. With no match the
                            // field keeps no text.
                            for (InputWidgetDataModel.WidgetProperties wito : p_arrObj)
                            {
                                String wName2 = wito.getName().toUpperCase();
                                if (wName2.equalsIgnoreCase("DEFAULT"))
                                {
                                    String value2 = wito.getValue();
                                    // select the entry matching the default text

                                    for (int index = 0; index < searchSuggestionModelList.size(); index++)
                                    {
                                        if(searchSuggestionModelList.get(index).getDisplayText().equalsIgnoreCase(value2))
                                        {
                                            localAutoComplete.showClearButton();
                                            localAutoComplete.setText(searchSuggestionModelList.get(index).getDisplayText());
                                            localAutoComplete.manualFilterPerformShowAll();
                                            localAutoComplete.setAfterTextChange(false);
                                            localAutoComplete.setSearchSuggestionModel(searchSuggestionModelList.get(index));
                                            localAutoComplete.dismissDropDown();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (view instanceof SuperSpinner)
                    {
                        // A SuperSpinner gets a replacement: a new SuperSpinner fed from the
                        // metadata, wrapped in a shadowed layout inside a new row of the given
                        // table, while the original is hidden and removed from the map.
                        SuperSpinner tempSpinner = (SuperSpinner) view;

                        {
                            List<SuperSpinnerModel> superSpinnerModelList = new ArrayList<SuperSpinnerModel>();

                            for (InputWidgetDataModel.WidgetMetadata metadata : widgetMetadata)
                            {

                                String dep_id;
                                String on_dep_id;
                                String displayText;
                                String returnObject;
                                dep_id = metadata.getDep_id();
                                on_dep_id = metadata.getOn_dep_id();

                                displayText = metadata.getDisplayText();
                                returnObject = metadata.getReturnObject();

                                dep_id = metadata.getDep_id();
                                on_dep_id = metadata.getOn_dep_id();

                                superSpinnerModelList.add(new SuperSpinnerModel(displayText, returnObject, dep_id, on_dep_id, null, null));
                            }

                            CustomSuperSpinnerAdapter dataAdapter = new CustomSuperSpinnerAdapter(context,  R.layout.super_spinner_rows, superSpinnerModelList);
                            SuperSpinner spinner = new SuperSpinner(parentActivity);

                            // Apply the adapter to the spinner
                            spinner.setAdapter(dataAdapter);
                            // At least 100 dp wide and exactly 35 dp tall; at density 2.0 that is
                            // 200 px by 70 px.
                            spinner.setMinimumWidth((int) (100 * scale));
                            spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (35 * scale)));

                            //adding layout for shadow on spinner
                            LinearLayout linearLayout = new LinearLayout(context);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // 2 dp margins with 30 dp on the right around the shadowed layout.
                            layoutParams.setMargins((int)(2*scale), (int)(2*scale), (int)(30*scale), (int)(2*scale));
                            linearLayout.setLayoutParams(layoutParams);
                            linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.form_linear_layout_border_shadow));

                            //add spinner view to linear layout
                            linearLayout.addView(spinner);

                            //main linear layout
                            LinearLayout mLinearLayout = new LinearLayout(context);
                            mLinearLayout.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            mLinearLayout.addView(linearLayout);

                            //added to tablelayout
                            TableRow tableRow = new TableRow(context);
                            tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                            tableRow.addView(mLinearLayout);

                            // The replacement row goes into the table passed in, which is tl for
                            // top-level inputs and the inner table for panel and card children,
                            // before the caller places the original view.
                            tl.addView(tableRow);


                            tempSpinner.setVisibility(View.GONE);
                            viewWidgetPropertiesMap.remove(tempSpinner);
                            // The replacement is recorded with a fresh name-to-property map built
                            // from the same list.
                            Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap = new HashMap<>();
                            for (InputWidgetDataModel.WidgetProperties widgetProperties : p_arrObj)
                            {
                                widgetPropertiesMap.put(widgetProperties.getName(), widgetProperties);

                                String wName2 = widgetProperties.getName().toUpperCase();
                               
                                if (wName2.equalsIgnoreCase("DEFAULT"))
                                {
                                    String value2 = widgetProperties.getValue();
                                    // DEFAULT picks the first entry whose display text equals it
                                    // ignoring case, and tags the spinner with 1; with no match
                                    // the spinner keeps its initial selection.
                                    for (int index = 0; index < spinner.getCount(); index++) {
                                        if (spinner.getItemAtPosition(index) != null && ((SuperSpinnerModel) spinner.getItemAtPosition(index)).getDisplay_text().equalsIgnoreCase(value2))
                                        {
                                            spinner.setTag("1");
                                            spinner.setSelection(index,true);
                                            break;
                                        }
                                    }
                                }
                                else if (wName2.equalsIgnoreCase("HIDDEN"))
                                {
                                    spinner.setVisibility(View.GONE);
                                }
                                else if (wName2.equalsIgnoreCase("READ_ONLY"))
                                {
                                    spinner.setEnabled(false);
                                }
                            }

                            // The spinner ends disabled whatever READ_ONLY said.
                            spinner.setEnabled(false);
                            viewWidgetPropertiesMap.put(spinner, widgetPropertiesMap);
                        }
                    }
                    else if (view instanceof Spinner)
                    {
                        //android spinner
                        Spinner tempSpinner = (Spinner) view;

                        {
                            // Creating adapter for spinner
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, wValues);

                            // Plain spinner items come from the property's values array, one item
                            // per string, and the spinner is wrapped and placed the same way as
                            // the SuperSpinner replacement.
                            Spinner spinner = new Spinner(parentActivity);
                            // Apply the adapter to the spinner
                            spinner.setAdapter(dataAdapter);
                            spinner.setMinimumWidth((int) (100 * scale));
                            spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (35 * scale)));

                            //adding layout for shadow on spinner
                            LinearLayout linearLayout = new LinearLayout(context);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins((int)(2*scale), (int)(2*scale), (int)(30*scale), (int)(2*scale));
                            linearLayout.setLayoutParams(layoutParams);
                            linearLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.form_linear_layout_border_shadow));

                            //add spinner view to linear layout
                            linearLayout.addView(spinner);

                            //main linear layout
                            LinearLayout mLinearLayout = new LinearLayout(context);
                            mLinearLayout.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            mLinearLayout.addView(linearLayout);

                            //added to tablelayout
                            TableRow tableRow = new TableRow(context);
                            tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                            tableRow.addView(mLinearLayout);

                            tl.addView(tableRow);


                            tempSpinner.setVisibility(View.GONE);
                            viewWidgetPropertiesMap.remove(tempSpinner);
                            Map<String, InputWidgetDataModel.WidgetProperties> widgetPropertiesMap = new HashMap<>();
                            for (InputWidgetDataModel.WidgetProperties widgetProperties : p_arrObj)
                            {
                                widgetPropertiesMap.put(widgetProperties.getName(), widgetProperties);

                                String wName2 = widgetProperties.getName().toUpperCase();
                                String value2 = widgetProperties.getValue();
                                if (wName2.equalsIgnoreCase("DEFAULT"))
                                {
                                    for (int index = 0; index < spinner.getCount(); index++) {
                                        // The same DEFAULT rule, comparing each item's toString
                                        // ignoring case; the spinner also ends disabled.
                                        if (spinner.getItemAtPosition(index).toString().equalsIgnoreCase(value2))
                                        {
                                            spinner.setSelection(index,true);
                                            break;
                                        }
                                    }
                                }
                            }
                            spinner.setEnabled(false);

                            viewWidgetPropertiesMap.put(spinner, widgetPropertiesMap);
                        }
                    }
                    else if (view instanceof AssetPickerView)
                    {
                       //handle asset picker
                       AssetPickerView apv = (AssetPickerView) view;
                       // The asset picker takes the values as its choices and the property's own
                       // value as its default.
                       apv.setAssetArr(wValues);
                       apv.setAssetBtnOnClickListener();
                       apv.setDefaultValue(value);
                    }
                    else if(view instanceof MultiChoiceListLayout)
                    {
                        // One checkbox per metadata entry, labelled with the display text and
                        // tagged with the return object; it starts checked when the return object
                        // appears among values, and a null values array leaves every box
                        // unchecked.
                        for (InputWidgetDataModel.WidgetMetadata metadata : widgetMetadata)
                        {

                            CheckBox cb = new CheckBox(context);
                            cb.setText(metadata.getDisplayText());
                            cb.setTag(metadata.getReturnObject());
                            if (wValues != null)
                            {
                                int size = wValues.length;
                                for (int index = 0; index < size; index++)
                                {
                                    if (metadata.getReturnObject().equals(wValues[index]))
                                    {
                                        cb.setChecked(true);
                                        break;
                                    }
                                }
                            }
                            ((MultiChoiceListLayout) view).addView(cb);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Looks for the first property whose name matches propertyKey ignoring case. With
     * checkPropertyValue set, that first match decides: true only when its value is TRUE in any
     * case, so READ_ONLY "True" gives true and "yes" gives false; otherwise presence alone is
     * enough. No match gives false.
     */
    private boolean hasPropertyOfWidget(InputWidgetDataModel.WidgetProperties[] props1, String propertyKey, boolean checkPropertyValue)
    {
        boolean flag = false;
        for (InputWidgetDataModel.WidgetProperties widgetProperties : props1)
        {
            final String txt_key = widgetProperties.getName().toUpperCase();
            if(txt_key != null && txt_key.equalsIgnoreCase(propertyKey))
            {
                if (checkPropertyValue)
                {
                    final String txt_value = widgetProperties.getValue().toUpperCase();
                    if (txt_value.equals("TRUE"))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return true;
                }
            }
        }
        return flag;
    }
}
