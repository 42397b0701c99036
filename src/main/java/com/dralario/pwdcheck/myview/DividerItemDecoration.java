/*
 * Reserves a gap after each child in getItemOffsets and paints it in onDraw, so the two must agree
 * on orientation and height. A vertical divider spans the list's width inside its left and right
 * padding. A horizontal divider spans the height inside the top and bottom padding.
 */
package com.dralario.pwdcheck.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line of the given height and colour after each row: below it for a vertical orientation,
 * right of it otherwise.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int orientation;
    private int height;
    private Paint paint = new Paint();

    public DividerItemDecoration(Context context, int orientation, int height, int color) {
        this.orientation = orientation;
        this.height = height;
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // A vertical list adds height pixels below every child, the last one included. For
            // example, a height of 2 leaves a 2-pixel strip under each row.
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, height, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Only the children currently attached are visited, so dividers are drawn just for the
        // visible rows.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // onDraw paints before the children, so a row that overlaps the strip covers it.
                canvas.drawRect(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
            } else {
                canvas.drawRect(child.getRight(), parent.getPaddingTop(), child.getRight() + height,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
