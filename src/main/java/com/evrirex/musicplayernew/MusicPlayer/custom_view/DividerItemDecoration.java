/*
 * Draws the divider drawable under each child the RecyclerView has laid out, across the list's
 * padded width. The drawable is loaded once and given new bounds for each child.
 */
package com.evrirex.musicplayernew.MusicPlayer.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrirex.musicplayernew.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    public DividerItemDecoration(final Context context) {
        // Loaded once here and shared by every row, so each draw has to set bounds before drawing.
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }
    @Override
    public void onDrawOver(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Example: a child whose bottom is at 200 px, with a 4 px bottom margin and a 2 px
            // tall drawable, gets a divider from 204 to 206.
            final int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

}
