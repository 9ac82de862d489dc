/*
 * Extends the support-library SwipeRefreshLayout to hold optional Runnable callbacks and a
 * reference to a scrollable child view, each set from outside. The code here only stores them and
 * leaves gesture handling to the superclass.
 */
package com.syrefen.towniemeeting.layouts;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class DT_SwipeRefreshLayout extends SwipeRefreshLayout {
    private Runnable onActionStart;
    private Runnable onActionUp;
    private Runnable onActionDown;
    private Runnable onActionCancel;
    private boolean started = false;

    /**
     * Null until setMyScrollableView is called.
     */
    View mMyScrollableView = null;

    public DT_SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionCancel(Runnable onActionCancel) {
        this.onActionCancel = onActionCancel;
    }

    public void setOnActionStart(Runnable onActionStart) {
        this.onActionStart = onActionStart;
    }

    public void setMyScrollableView(View v) {
        mMyScrollableView = v;
    }
}
