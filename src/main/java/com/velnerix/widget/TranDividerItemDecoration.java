/*
 * Adds transparent gaps between RecyclerView items. getItemOffsets reserves mWidthPx below or to
 * the right of an item. Which items get it depends on mOrientation and, for a GridLayoutManager,
 * on the grid's own orientation and span count. onDraw then paints rectangles of that thickness
 * into the gaps with a fully transparent paint, so only the spacing shows. The orientation uses
 * the LinearLayoutManager constants and can be changed after construction.
 */
package com.velnerix.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 透明分割线
 *
 */
public class TranDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Paint mPaint;

    private int mOrientation;

    private int mWidthPx;

    public TranDividerItemDecoration(int orientation, int widthPx){
        super();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Kept transparent, so the drawn rectangles leave the gap showing whatever lies behind the
        // list.
        mPaint.setColor(Color.TRANSPARENT);
        setOrientation(orientation);
        setWidthPx(widthPx);
    }

    public void setOrientation(int orientation){
        mOrientation = orientation;
    }

    public void setWidthPx(int widthPx) {
        mWidthPx = widthPx;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        // Any value other than VERTICAL is treated as horizontal.
        if (mOrientation == LinearLayoutManager.VERTICAL){
            drawVertical(c, parent);
        }
        else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left    = parent.getPaddingLeft();
        final int right   = parent.getWidth() - parent.getPaddingRight() - left;
        int childCount = parent.getChildCount();

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        // step is the child-index stride between drawn rectangles; it stays 1 for a linear list,
        // which draws under every attached child except the last.
        int step = 1;
        if (layoutManager instanceof GridLayoutManager ){
            GridLayoutManager gm = (GridLayoutManager) layoutManager;
            int spanCount        = gm.getSpanCount();
            if (gm.getOrientation() == LinearLayoutManager.VERTICAL){
                // For a vertical grid, e.g. 6 children with span 3 give 7 / 3 = 2, then 1 after
                // the decrement, so one rectangle goes under child 0; 5 children give 5 / 3 = 1,
                // then 0, so none is drawn.
                if (childCount%spanCount == 0){
                    childCount ++;
                }
                childCount = childCount/spanCount;
                step = spanCount;
            }else if(gm.getOrientation() == LinearLayoutManager.HORIZONTAL){
                // In a horizontal grid it draws under the first spanCount - 1 children, stride 1.
                childCount = spanCount;
            }
        }

        childCount --;

        for (int i = 0; i < childCount; i++) {
            // getChildAt returns null past the last attached child, which the check skips.
            final View child                 = parent.getChildAt(i*step);
            if(child != null) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starts below the child's bottom margin and is mWidthPx tall, matching the offset
                // from getItemOffsets.
                final int top                    = child.getBottom() + params.bottomMargin;
                final int bottom                 = top + mWidthPx;
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }

    /**
     * Mirrors drawVertical with the axes swapped: each rectangle spans the list's padded height
     * and starts right of the child's right margin.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top    = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        int step = 1;
        if (layoutManager instanceof GridLayoutManager ){
            GridLayoutManager gm = (GridLayoutManager) layoutManager;
            int spanCount        = gm.getSpanCount();
            if (gm.getOrientation() == LinearLayoutManager.VERTICAL){
                childCount = spanCount;
            }else if(gm.getOrientation() == LinearLayoutManager.HORIZONTAL){
                if (childCount%spanCount == 0){
                    childCount ++;
                }
                childCount = childCount/spanCount;
                step = spanCount;
            }
        }


        childCount --;

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i*step);
            if(child != null) {
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                final int right = left + mWidthPx;
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Counts every adapter item, not only attached children, so an adapter must be set before
        // layout.
        int childCount = parent.getAdapter().getItemCount();
        int step = 1;
        if (mOrientation == LinearLayoutManager.VERTICAL){
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager ){
                GridLayoutManager manager = (GridLayoutManager) layoutManager;
                step = manager.getSpanCount();
                if (manager.getOrientation() == LinearLayoutManager.VERTICAL){
                    // Every item before the last spanCount positions gets a bottom gap; e.g. 7
                    // items with span 3 give gaps to positions 0 to 3.
                    if (itemPosition < childCount - step){
                        outRect.set(0, 0, 0, mWidthPx);
                    }
                }else if (manager.getOrientation() == LinearLayoutManager.HORIZONTAL){
                    // The gap goes to each item whose position + 1 is not a multiple of spanCount;
                    // with span 3, positions 2, 5 and 8 get none.
                    if ((itemPosition+1)%step != 0){
                        outRect.set(0, 0, 0, mWidthPx);
                    }
                }
            }else{
                // For any other layout manager step is 1, so all items but the last get the gap.
                if (itemPosition < childCount - step){
                    outRect.set(0, 0, 0, mWidthPx);
                }
            }
        } else {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager ){
                GridLayoutManager manager = (GridLayoutManager) layoutManager;
                step = manager.getSpanCount();
                if (manager.getOrientation() == LinearLayoutManager.VERTICAL){
                    if ((itemPosition+1)%step != 0){
                        outRect.set(0, 0, mWidthPx, 0);
                    }
                } else if (manager.getOrientation() == LinearLayoutManager.HORIZONTAL){
                    if (itemPosition < childCount - step){
                        outRect.set(0, 0, mWidthPx, 0);
                    }
                }
            }else{
                if (itemPosition < childCount - step){
                    outRect.set(0, 0, mWidthPx, 0);
                }
            }
        }
    }
}
