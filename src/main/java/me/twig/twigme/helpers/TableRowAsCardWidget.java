/*
 * Builds a card that shows one table row: a colored stripe on the left, then a vertical stack
 * holding a title and subtitle on the left, a description on the right, a block of column widgets
 * with their header labels, a divider, and a sideways-scrolling strip of colored tags. setupLayout
 * must be called once to build the view tree before setValues, which empties and refills the
 * containers on each call. The table and card ids, header names and column widget lists are only
 * held for callers, except that setValues pairs each up-front widget with a header by finding that
 * same object in colWidgets and reading headerArr at the same index, so those two lists must line
 * up by position.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.util.Utils;

public class TableRowAsCardWidget extends CardView
{
    /**
     * Display density in pixels per dp, set by setupLayout and read by createLabel for margins;
     * until setupLayout runs it is 0.0, so any label margins would be zero.
     */
    double pixelDensity;

    /**
     * Every constructor sets this, and setupLayout reads it.
     */
    private Context context = null;
    private boolean isEnable = true;
    /**
     * The three type strings are compared with equals in createLabel to pick a text style; their
     * contents matter only in being distinct from one another.
     */
    private String titleType = "titleType";
    private String subTitleType = "subTitleType";
    private String descType = "descType";

    private LinearLayout linearLayoutMain;
    private LinearLayout linearLayoutLeftColor;
    private LinearLayout linearLayoutSideMainDetails;
    private LinearLayout linearLayoutTitleSubtitleDesc;
    private LinearLayout linearLayoutTitleSubtitle;
    private LinearLayout linearLayoutDesc;
    private LinearLayout linearLayoutUpFrontWidgets;
    private HorizontalScrollView tagsHorizontalScrollView;
    private LinearLayout linearLayoutTags;
    private View hrLine;


    String tableId;
    String cardId;
    /**
     * Header names indexed like colWidgets; setValues reads headerArr.get(i) for the position i at
     * which a widget is found in colWidgets.
     */
    ArrayList<String> headerArr;
    /**
     * Searched by reference, not by equals, in getHeaderArrColumnIndex.
     */
    ArrayList<View> colWidgets;
    ArrayList<String> colWidgetsNames;




    public TableRowAsCardWidget(Context context)
    {
        super(context);
        this.context = context;
    }


    public TableRowAsCardWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }


    public TableRowAsCardWidget(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }


    public String getTableId()
    {
        return tableId;
    }


    public void setTableId(String tableId)
    {
        this.tableId = tableId;
    }


    public String getCardId()
    {
        return cardId;
    }


    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }


    public ArrayList<String> getHeaderArr()
    {
        return headerArr;
    }


    public void setHeaderArr(ArrayList<String> headerArr)
    {
        this.headerArr = headerArr;
    }


    public ArrayList<View> getColWidgets()
    {
        return colWidgets;
    }


    public void setColWidgets(ArrayList<View> colWidgets)
    {
        this.colWidgets = colWidgets;
    }


    public ArrayList<String> getColWidgetsNames()
    {
        return colWidgetsNames;
    }


    public void setColWidgetsNames(ArrayList<String> colWidgetsNames)
    {
        this.colWidgetsNames = colWidgetsNames;
    }


    public boolean isEnable()
    {
        return isEnable;
    }


    public void setEnable(boolean isEnable)
    {
        this.isEnable = isEnable;
    }


    /**
     * Builds the whole view tree and attaches it to the card; nothing is removed first, so each
     * call appends another full tree.
     */
    public void setupLayout()
    {
        // Stored for createLabel, which runs later from setValues.
        pixelDensity = context.getResources().getDisplayMetrics().density;

        linearLayoutMain = new LinearLayout(context);
        FrameLayout.LayoutParams cardMainLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutMain.setLayoutParams(cardMainLayoutParams);
        linearLayoutMain.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutMain.setOrientation(LinearLayout.HORIZONTAL);

        linearLayoutLeftColor = new LinearLayout(context);
        // The density is cast to int before multiplying, so at density 2.625 the stripe is 10 * 2
        // = 20 px wide; it is as tall as its parent.
        LinearLayout.LayoutParams leftColorParams = new LinearLayout.LayoutParams(10 * (int) Utils.getPixelDensity(context), LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayoutLeftColor.setLayoutParams(leftColorParams);
        linearLayoutLeftColor.setBackgroundColor(ContextCompat.getColor(context, R.color.primary));
        linearLayoutMain.addView(linearLayoutLeftColor);

        linearLayoutSideMainDetails = new LinearLayout(context);
        LinearLayout.LayoutParams sideMainDetailsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutSideMainDetails.setLayoutParams(sideMainDetailsParams);
        linearLayoutSideMainDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutSideMainDetails.setOrientation(LinearLayout.VERTICAL);

        linearLayoutTitleSubtitleDesc = new LinearLayout(context);
        LinearLayout.LayoutParams titleSubtitleDescParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 4dp on the left, top and right and 2dp at the bottom; at density 2.0 that is
        // 8, 8, 8 and 4 px.
        titleSubtitleDescParams.setMargins((int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 2));
        linearLayoutTitleSubtitleDesc.setLayoutParams(titleSubtitleDescParams);
        linearLayoutTitleSubtitleDesc.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutTitleSubtitleDesc.setOrientation(LinearLayout.HORIZONTAL);

        linearLayoutTitleSubtitle = new LinearLayout(context);
        // Weight 1 here and on the description column splits the row's spare width between the two
        // after each takes its content width.
        LinearLayout.LayoutParams titleSubtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        linearLayoutTitleSubtitle.setLayoutParams(titleSubtitleParams);
        linearLayoutTitleSubtitle.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutTitleSubtitle.setOrientation(LinearLayout.VERTICAL);
        linearLayoutTitleSubtitleDesc.addView(linearLayoutTitleSubtitle);

        linearLayoutDesc = new LinearLayout(context);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        linearLayoutDesc.setLayoutParams(descParams);
        linearLayoutDesc.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutDesc.setOrientation(LinearLayout.VERTICAL);
        // Gravity END pushes the description to the right edge of its column.
        linearLayoutDesc.setGravity(Gravity.END);
        linearLayoutTitleSubtitleDesc.addView(linearLayoutDesc);

        linearLayoutSideMainDetails.addView(linearLayoutTitleSubtitleDesc);


        linearLayoutUpFrontWidgets = new LinearLayout(context);
        LinearLayout.LayoutParams upFrontWidgetsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        upFrontWidgetsParams.setMargins((int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 2));
        linearLayoutUpFrontWidgets.setLayoutParams(upFrontWidgetsParams);
        linearLayoutUpFrontWidgets.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutUpFrontWidgets.setOrientation(LinearLayout.VERTICAL);
        linearLayoutSideMainDetails.addView(linearLayoutUpFrontWidgets);



        // one pixel high divider above the tags
        hrLine = new View(getContext());
        hrLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        hrLine.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_grey_500));
        linearLayoutSideMainDetails.addView(hrLine);


        // Sits below hrLine; setValues shows or hides both together.
        tagsHorizontalScrollView = new HorizontalScrollView(getContext());
        LinearLayout.LayoutParams tagsHorizontalScrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagsHorizontalScrollViewParams.setMargins((int) (pixelDensity * 5), (int) (pixelDensity * 4), (int) (pixelDensity * 4), (int) (pixelDensity * 5));
        tagsHorizontalScrollView.setLayoutParams(tagsHorizontalScrollViewParams);

        // Wraps its content so the tags can run wider than the card and be scrolled sideways.
        linearLayoutTags = new LinearLayout(context);
        ViewGroup.LayoutParams tagsParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutTags.setLayoutParams(tagsParams);
        linearLayoutTags.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
        linearLayoutTags.setOrientation(LinearLayout.HORIZONTAL);
        tagsHorizontalScrollView.addView(linearLayoutTags);

        linearLayoutSideMainDetails.addView(tagsHorizontalScrollView);

        linearLayoutMain.addView(linearLayoutSideMainDetails);
        this.addView(linearLayoutMain);
    }


    /**
     * Fills the card for one row; setupLayout must have run, since every container used here is
     * null until it does. All four containers are emptied first, so repeated calls replace the
     * previous content rather than appending to it, and a section whose input is null (or, for
     * tags, empty) is set to GONE so it takes no space.
     */
    public void setValues(String title, String subTitle, String desc, ArrayList<LabelsModel> tags, ArrayList<View> upFrontWidgets)
    {
        linearLayoutTitleSubtitle.removeAllViews();
        linearLayoutDesc.removeAllViews();
        linearLayoutUpFrontWidgets.removeAllViews();
        linearLayoutTags.removeAllViews();


        // Either value alone is enough to show the column; the title goes above the subtitle.
        if (title != null || subTitle != null)
        {
            linearLayoutTitleSubtitle.setVisibility(View.VISIBLE);
            if (title != null)
            {
                linearLayoutTitleSubtitle.addView(createLabel(title, titleType));
            }
            if (subTitle != null)
            {
                linearLayoutTitleSubtitle.addView(createLabel(subTitle, subTitleType));
            }
        }
        else
        {
            linearLayoutTitleSubtitle.setVisibility(View.GONE);
        }


        if (desc != null)
        {
            linearLayoutDesc.setVisibility(View.VISIBLE);
            linearLayoutDesc.addView(createLabel(desc, descType));
        }
        else
        {
            linearLayoutDesc.setVisibility(View.GONE);
        }


        // The divider and tag strip are shown only when there is at least one tag; null and an
        // empty list both hide them.
        if (tags != null && tags.size() > 0)
        {
            hrLine.setVisibility(View.VISIBLE);
            tagsHorizontalScrollView.setVisibility(View.VISIBLE);
            for (LabelsModel tm : tags)
            {
                linearLayoutTags.addView(createTags(tm.getTitle(), tm.getLabelColor()));
            }
        }
        else
        {
            hrLine.setVisibility(View.GONE);
            tagsHorizontalScrollView.setVisibility(View.GONE);
        }


        // A non-null empty list leaves this container visible but with no children.
        if (upFrontWidgets != null)
        {
            linearLayoutUpFrontWidgets.setVisibility(View.VISIBLE);
            for (View w : upFrontWidgets)
            {
                // Widgets not found in colWidgets get -1 and are skipped, so only widgets known to
                // this card are shown.
                int i = getHeaderArrColumnIndex(w);
                if (i != -1)
                {
                    // A CheckBox is added with no header label; any other widget gets its header
                    // name in title style and then the widget, stacked vertically.
                    if (w instanceof CheckBox)
                    {
                        linearLayoutUpFrontWidgets.addView(w);
                    }
                    else
                    {
                        TextView txtLabel = createLabel(headerArr.get(i), titleType);
                        linearLayoutUpFrontWidgets.addView(txtLabel);
                        linearLayoutUpFrontWidgets.addView(w);
                    }
                }
            }
        }
        else
        {
            linearLayoutUpFrontWidgets.setVisibility(View.GONE);
        }

    }


    /**
     * Builds a multi-line text view whose margins and size depend on labelType; a type matching
     * none of the three keeps zero margins and the default text size. Example: at density 2.0 a
     * title gets margins 2, 0, 4 and 2 px and 14sp bold text.
     */
    private TextView createLabel(String txt, String labelType)
    {
        LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        CustomTextView txtForType = new CustomTextView(getContext());
        // The result of the HTML conversion is passed on as a plain String.
        txtForType.setText(Utils.getValueFromHtml(txt).toString());


        if (labelType.equals(titleType))
        {
            txtLayoutParams.setMargins((int) (1.0 * pixelDensity), (int) (0.0 * pixelDensity), (int) (2.0 * pixelDensity), (int) (1.0 * pixelDensity));
            txtForType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            txtForType.setMaxLines(0);
            txtForType.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else if (labelType.equals(subTitleType))
        {
            txtLayoutParams.setMargins((int) (1.0 * pixelDensity), (int) (1.0 * pixelDensity), (int) (2.0 * pixelDensity), (int) (1.0 * pixelDensity));
            txtForType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        else if (labelType.equals(descType))
        {
            txtLayoutParams.setMargins((int) (2.0 * pixelDensity), (int) (2.0 * pixelDensity), (int) (2.0 * pixelDensity), (int) (1.0 * pixelDensity));
            txtForType.setGravity(Gravity.END);
            txtForType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        // Set after the type branch so every label, whatever its type, can wrap onto several
        // lines.
        txtForType.setSingleLine(false);
        txtForType.setLayoutParams(txtLayoutParams);
        return txtForType;
    }


    /**
     * Builds one tag chip: centered bold 13sp text, 4dp by 2dp padding, at least 50dp wide, with a
     * 4dp gap on its right. A color string that parses gives a filled chip with white text; null,
     * or a string Color.parseColor rejects, leaves colorInt at -1 and gives black text on a white
     * outlined chip.
     */
    private TextView createTags(String title, String colorCode)
    {
        LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r.gravity = Gravity.CENTER;
        r.setMargins(0, 0, (int) (4L * Utils.getPixelDensity(getContext())), 0);
        CustomTextView text = new CustomTextView(getContext());
        text.setLayoutParams(r);
        text.setPadding((int) (4.0F * Utils.getPixelDensity(getContext())), (int) (2.0F * Utils.getPixelDensity(getContext())), (int) (4.0F * Utils.getPixelDensity(getContext())), (int) (2.0F * Utils.getPixelDensity(getContext())));
        text.setMinWidth((int) (50.0F * Utils.getPixelDensity(getContext())));
        // 17 is the value of Gravity.CENTER.
        text.setGravity(17);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 13);
        text.setText(Utils.getValueFromHtml(title).toString());
        // -1 means no usable color: white tag with a black outline
        int colorInt = -1;
        if (colorCode != null)
        {
            try
            {
                // Opaque white also parses to -1, so it takes the same path as a missing or
                // unparsable color.
                colorInt = Color.parseColor(colorCode);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        if (colorInt == -1)
        {
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
        else
        {
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
        }
        text.setBackground(makeDrawable(colorInt));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        return text;
    }


    /**
     * Returns a rounded rectangle for a tag background; both gradient stops are the same color, so
     * the fill is flat. For -1 the fill is white with a black border, and for any other value fill
     * and border are both that color. Corners are 4dp, and the border is half a dp truncated to
     * whole pixels, so at density 1.0 it is (int) 0.5 = 0 px wide.
     */
    private GradientDrawable makeDrawable(int col)
    {
        GradientDrawable drawable;
        if (col == -1)
        {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ContextCompat.getColor(getContext(), R.color.md_white_1000), ContextCompat.getColor(getContext(), R.color.md_white_1000)});
            drawable.setCornerRadius(Utils.getPixelDensity(getContext()) * 4.0F);
            drawable.setStroke((int) (0.5D * (double) Utils.getPixelDensity(getContext())), ContextCompat.getColor(getContext(), R.color.black));
        }
        else
        {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { col, col });
            drawable.setCornerRadius(Utils.getPixelDensity(getContext()) * 4.0F);
            drawable.setStroke((int) (0.5D * (double) Utils.getPixelDensity(getContext())), col);
        }

        return drawable;
    }


    /**
     * Returns the position of this exact object in colWidgets, or -1 when colWidgets is null or
     * does not hold it; the first match wins.
     */
    private int getHeaderArrColumnIndex(View widget)
    {
        int idx = -1;
        if (colWidgets != null)
        {
            for (int i=0; i<colWidgets.size(); i++)
            {
                if (widget == colWidgets.get(i))
                {
                    idx = i;
                    break;
                }
            }
        }

        return idx;
    }

}
