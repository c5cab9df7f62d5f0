/*
 * Reserves space for, and draws, a divider drawable in a RecyclerView before each item whose view
 * holder opts in through ItemDividerPolicy. View holders that do not implement the interface use
 * showDividerByDefault, which this class never assigns, so it keeps Java's default of false.
 * getItemOffsets opens the gap: divider thickness plus dividerPadding, and headerSpacing at the
 * first content item and the last item. onDraw sends each frame to drawVertical or drawHorizontal,
 * which paint the divider into that gap just before each qualifying child. Both paths ask
 * shouldDrawDivider, so space is only reserved where a divider may be drawn.
 */
package com.TordaVik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int HORIZONTAL_LIST = 0;
    private static final int VERTICAL_LIST = 1;

    private Drawable divider;
    private int orientation;
    private int dividerPadding, headerSpacing;
    private boolean hasHeader, showDividerByDefault;


    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is whatever drawable the context's theme supplies for
        // android.R.attr.listDivider; getDrawable reads index 0 because this array has one entry.
        final int[] ATTRS = new int[]{android.R.attr.listDivider};
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two private constants are accepted, so the draw and offset code can treat every
        // non-vertical value as horizontal.
        if (orientation != VERTICAL_LIST && orientation != HORIZONTAL_LIST) {
                throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader=true;
        // headerSpacing starts equal to dividerPadding, so first and last items get the same extra
        // space as the padding that goes before a divider.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        headerSpacing = dividerPadding;

    }

    /**
     * Asks the item's view holder whether it wants a divider before it; the result decides both
     * the reserved space and the drawing.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        boolean showDivider;
        if (viewHolder instanceof ItemDividerPolicy) {
            ItemDividerPolicy policy=(ItemDividerPolicy)viewHolder;
            showDivider=policy.isDividerVisible();
        }
        else {
            showDivider=showDividerByDefault;
        }
        return showDivider;

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int startOffset=0;
        int endOffset=0;
        int itemCount = parent.getAdapter().getItemCount();
        // With hasHeader true, position 1 is the first content item. For example, with 5 items,
        // position 1 gets headerSpacing at its start and position 4 gets it at its end. Because of
        // the else-if, a lone item at the first position gets only the start spacing.
        if (position == (hasHeader ? 1 : 0)) {
            // first item
            startOffset=headerSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            // last item
            endOffset=headerSpacing;
        }

        // Position 0 never gets a divider, whatever its view holder says; dividerPadding is added
        // on top of any header spacing.
        if (position > 0 && shouldDrawDivider(view, parent)) {

            startOffset+=dividerPadding;

            if (orientation == VERTICAL_LIST) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The start edge holds the divider plus the spacing. For example, a 2px divider,
                // 16px padding and position 1 with a header gives a top of 2 + 16 + 16 = 34.
                outRect.set(0, divider.getIntrinsicHeight() + startOffset, 0, endOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + startOffset, 0, endOffset, 0);
            }
        }
        else {
            if (orientation == VERTICAL_LIST) {
                outRect.set(0, startOffset, 0, endOffset);
            } else {
                outRect.set(startOffset, 0, endOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (orientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int height=divider.getIntrinsicHeight();
        // Starting at index 1 skips the first attached child, which is not always adapter position
        // 0 once the list has scrolled.
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (shouldDrawDivider(child, parent)) {

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding 0.5 before the cast rounds the translation, so the divider moves with a
                // child during item animations.
                final int translationY = (int) (child.getTranslationY() + 0.5f);
                // The divider's bottom edge sits at the child's outer top (its top margin
                // removed), and it reaches up by the drawable's height into the space reserved by
                // getItemOffsets.
                final int bottom = child.getTop() - params.topMargin + translationY;
                final int top = bottom - height;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int width=divider.getIntrinsicWidth();
        final int childCount = parent.getChildCount();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int translationX = (int) (child.getTranslationX() + 0.5f);
                // Same placement as the vertical case along the x axis: the divider ends at the
                // child's outer left edge and spans the intrinsic width to its left.
                final int right = child.getLeft() - params.leftMargin + translationX;
                final int left = right - width;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by view holders that decide for themselves whether a divider is drawn before
     * them.
     */
    public static interface ItemDividerPolicy {
        public boolean isDividerVisible();
    }
}
