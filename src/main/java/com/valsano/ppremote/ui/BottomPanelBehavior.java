package com.valsano.ppremote.ui;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BottomPanelBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts true, so this acts like the base class until disabled.
     */
    private boolean interceptEnabled = true;

    public BottomPanelBehavior() {
    }

    public BottomPanelBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Touch handling of the sheet is passed on only while enabled.
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Short-circuits, so when disabled or given a null argument it returns false without
        // calling super.
        return interceptEnabled && parent != null && child != null && event != null && super.onInterceptTouchEvent(parent, child, event);
    }

    public void setInterceptEnabled(boolean interceptEnabled) {
        this.interceptEnabled = interceptEnabled;
    }
}
