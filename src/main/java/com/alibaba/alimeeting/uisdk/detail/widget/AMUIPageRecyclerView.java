/*
 * RecyclerView subclass whose fling and touch overrides call getLayoutManager(), drop the result
 * and return the superclass answer unchanged, so all scrolling and touch behaviour is
 * RecyclerView's own.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class AMUIPageRecyclerView extends RecyclerView {

    public AMUIPageRecyclerView(Context context) {
        this(context, null);
    }

    public AMUIPageRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMUIPageRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        getLayoutManager();

        return super.fling(velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean disPatch = super.onTouchEvent(e);

        getLayoutManager();

        return disPatch;
    }
}
