/*
 * Spaces out the items of a RecyclerView in getItemOffsets and paints the divider drawable into
 * that space in onDraw. onDraw calls getItemOffsets again for every visible child, so the painted
 * strips always match the gaps. The divider comes from the theme's listDivider attribute, or from
 * a fixed color when the theme has none. For a grid, a GridLayoutManager's own span count and span
 * lookup take precedence over numColumns.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lines between the items of a list (the theme's list divider). A horizontal or vertical list gets
 * a line after every item but the last. A grid gets a line under each row but the last, with
 * showBorder also between columns, and with includeEdge also around the outside.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any orientation value other than GRID or HORIZONTAL_LIST falls to the vertical-list branch.
     */
    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;
    public static final int GRID = 2;

    private final Drawable divider;
    /**
     * Thickness in pixels of every gap, whether horizontal or vertical.
     */
    private final int size;
    private final int orientation;
    private final int numColumns;
    private final boolean showBorder;
    private final boolean includeEdge;
    /**
     * Reused for each child in onDraw so that no Rect is allocated per frame.
     */
    private final Rect offsets = new Rect();

    public DividerItemDecoration(Context context, int orientation) {
        this(context, orientation, 1, false, false);
    }

    public DividerItemDecoration(Context context, int orientation, int numColumns, boolean showBorder, boolean includeEdge) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable themeDivider = attributes.getDrawable(0);
        attributes.recycle();
        // Only the theme's drawable or this fallback is ever drawn.
        divider = themeDivider != null ? themeDivider : new ColorDrawable(0x1F000000);
        // Whole display pixels, at least 1. For example, density 2.75 gives 2 and density 0.75
        // gives 1.
        int onePixelOrMore = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
        // A ColorDrawable reports no intrinsic height, so the fallback divider gets
        // onePixelOrMore.
        size = divider.getIntrinsicHeight() > 0 ? divider.getIntrinsicHeight() : onePixelOrMore;
        this.orientation = orientation;
        // A column count below 1 is treated as 1.
        this.numColumns = Math.max(1, numColumns);
        this.showBorder = showBorder;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // A view with no adapter position, such as one being removed, gets no gap.
        if (position == RecyclerView.NO_POSITION) {
            outRect.setEmpty();
        } else if (orientation == GRID) {
            int spanCount = numColumns;
            // Without a GridLayoutManager every item spans one column. With spanCount 3, position
            // 5 is in span 2 of row 1.
            GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.DefaultSpanSizeLookup();
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
                lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
            }
            int spanIndex = lookup.getSpanIndex(position, spanCount);
            // With spanCount 3, position 5 has spanIndex 2 and size 1, and 2 + 1 >= 3, so it is
            // the last column.
            boolean lastColumn = spanIndex + lookup.getSpanSize(position) >= spanCount;
            boolean firstRow = lookup.getSpanGroupIndex(position, spanCount) == 0;
            // An item is in the last row when its row equals the row of the final item. With count
            // 7 and spanCount 3, item 6 is in row 2, so item 4 (row 1) still gets a bottom line.
            boolean lastRow = lookup.getSpanGroupIndex(position, spanCount) == lookup.getSpanGroupIndex(count - 1, spanCount);
            // Left and top gaps appear only at the outer edge with includeEdge. Right gaps go
            // between columns with showBorder, or on the last column with includeEdge. Bottom gaps
            // go under every row except the last, which also gets one when includeEdge is set.
            outRect.set(includeEdge && spanIndex == 0 ? size : 0,
                    includeEdge && firstRow ? size : 0,
                    (showBorder && !lastColumn) || (includeEdge && lastColumn) ? size : 0,
                    !lastRow || includeEdge ? size : 0);
        } else if (orientation == HORIZONTAL_LIST) {
            // With count 4, positions 0 to 2 get a right gap and position 3 gets none.
            outRect.set(0, 0, position < count - 1 ? size : 0, 0);
        } else {
            outRect.set(0, 0, 0, position < count - 1 ? size : 0);
        }
    }

    /**
     * Fills the space that getItemOffsets leaves around each item.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Only attached children are painted, so off-screen items cost nothing.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            getItemOffsets(offsets, child, parent, state);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Margins and translation are included so the lines follow items while they animate.
            int left = child.getLeft() - params.leftMargin + Math.round(child.getTranslationX());
            int top = child.getTop() - params.topMargin + Math.round(child.getTranslationY());
            int right = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            int bottom = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            // The top and bottom strips are widened by the side offsets so that the corners are
            // filled. The side strips cover only the item's height.
            draw(canvas, left - offsets.left, top - offsets.top, right + offsets.right, top);
            draw(canvas, left - offsets.left, bottom, right + offsets.right, bottom + offsets.bottom);
            draw(canvas, left - offsets.left, top, left, bottom);
            draw(canvas, right, top, right + offsets.right, bottom);
        }
    }

    /**
     * Zero-size offsets give empty rectangles, which this method skips instead of drawing.
     */
    private void draw(Canvas canvas, int left, int top, int right, int bottom) {
        if (right > left && bottom > top) {
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
