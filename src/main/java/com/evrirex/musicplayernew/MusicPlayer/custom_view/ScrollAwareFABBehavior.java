/*
 * Slides a floating action button down out of view when a nested vertical scroll consumes positive
 * dy, and slides it back to its resting place when consumed dy is negative.
 */
package com.evrirex.musicplayernew.MusicPlayer.custom_view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout creates behaviors named in layout XML through this (Context, AttributeSet)
     * constructor, so the signature must stay.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attributeSet) {
    }

    // React only to vertical nested scrolls
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // The check is for equality, so a value that combines the horizontal and vertical axes is
        // refused.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Example: a 56 px button with a 16 px bottom margin moves down 72 px, clearing its
        // margin. Zero consumed dy starts no animation, and each nonzero event starts a new one.
        if (dyConsumed > 0) {
            // hide FAB
            child.animate()
                    .translationY(child.getHeight() + ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin)
                    .setInterpolator(new LinearInterpolator())
                    .start();
        } else if (dyConsumed < 0) {
            // show FAB
            child.animate()
                    .translationY(0f)
                    .setInterpolator(new LinearInterpolator())
                    .start();
        }
    }
}
