/*
 * A bottom sheet behaviour that ignores touch interception and nested scroll and fling events
 * until the panel has been laid out once. It also lets swiping be switched off. laidOut becomes
 * true after the first onLayoutChild and is never reset. swipeEnabled is checked only in
 * onInterceptTouchEvent, so nested scrolling still moves the sheet while swipes are disabled.
 * Returning false from interception leaves touches to the child views.
 */
package com.valsano.ppremote.ui.bottom_panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomPanelBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean swipeEnabled = true;
    private boolean laidOut = false;

    public void setSwipeEnabled(boolean swipeEnable) {
        this.swipeEnabled = swipeEnable;
    }

    public BottomPanelBehavior() {
        super();
    }

    public BottomPanelBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {
        if (swipeEnabled && laidOut &&
                parent != null && child != null && event != null) {
            return super.onInterceptTouchEvent(parent, (V) child, event);
        }
        return false;
    }


    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The base layout runs first; only after that are the gesture callbacks passed on.
        boolean result = super.onLayoutChild(parent, (V) child, layoutDirection);
        laidOut = true;
        return result;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY) {
        // Before the first layout, a fling is reported as not consumed.
        return laidOut && super.onNestedPreFling(coordinatorLayout, (V) child, target, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        if (laidOut) {
            super.onNestedPreScroll(coordinatorLayout, (V) child, target, dx, dy, consumed);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
        if (laidOut) {
            super.onStopNestedScroll(coordinatorLayout, (V) child, target);
        }
    }
}
