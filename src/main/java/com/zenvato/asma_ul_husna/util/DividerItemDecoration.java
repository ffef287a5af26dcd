/*
 * Draws a drawable as a horizontal divider under each visible RecyclerView child, as wide as the
 * parent inside its left and right padding and as tall as the drawable's intrinsic height. It
 * draws in onDrawOver, so the line is painted on top of the child views.
 */
package com.zenvato.asma_ul_husna.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private static final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };

        private Drawable divider;

        public DividerItemDecoration(Context context, int resId) {
            // Resolved once from the resource id passed in and reused for every child on every
            // draw.
            divider = android.support.v4.content.ContextCompat.getDrawable(context, resId);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Each divider starts just below the child's bottom margin, so it sits in the gap
                // after the child instead of over its content.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
