/*
 * Shows a tip bar with text and an optional indicator icon, where tapping the icon runs a stored
 * Runnable. The setTipAndClickEvent overloads set the text, the icon and that Runnable. The
 * setTipAndClickToClose variants install a Runnable that hides the bar and marks it closed, which
 * callers read through isClosed. Only the icon listens for clicks, not the whole bar.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;

public class AMUIMeetingTipsView extends RelativeLayout {

    private TextView mTips;
    private ImageView mIndicator;
    /**
     * Passing this, or any value of 0 or less, as indicatorResId hides the icon.
     */
    public static final int INVALID_DRAWABLE = 0;

    /**
     * Set by the close Runnable and cleared when a close-style tip is shown again. The other
     * setters leave it unchanged.
     */
    private boolean isClosed = false;

    public AMUIMeetingTipsView(@NonNull Context context) {
        super(context);
        initView();
    }

    public AMUIMeetingTipsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AMUIMeetingTipsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        int topBottomPadding = AMUIMeetingUIUtilsKt.dpToPx(getContext(),8);
        int leftRightPadding = AMUIMeetingUIUtilsKt.dpToPx(getContext(),16);
        setPadding(leftRightPadding,topBottomPadding,leftRightPadding,topBottomPadding);
        Drawable bkDrawable = getContext().getResources().getDrawable(R.drawable.ic_meeting_new_tips_bk);
        setBackground(bkDrawable);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_meeting_tip, this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        mTips = findViewById(R.id.meeting_tips_text);
        mIndicator = findViewById(R.id.tips_indicator);
        // The Runnable is read when the click happens, so a later setter changes what a tap does.
        // Posting runs it on the view's queue after the click has been handled.
        mIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickRunnable != null) {
                    AMUIMeetingTipsView.this.post(mClickRunnable);
                }
            }
        });
    }

    /**
     * Clears any earlier click action, so tapping the icon afterwards does nothing.
     */
    public void setTipTxt(int resId, int indicatorResId) {
        setTipAndClickEvent(resId, indicatorResId, null);
    }

    public void setTipAndClickEvent(int resId, int indicatorResId, Runnable clickRunnable) {
        // A resId of 0 or less leaves text, visibility and the click action untouched.
        if (resId > 0) {
            try {
                String tipTxt = getContext().getResources().getString(resId);
                setTipAndClickEvent(tipTxt, indicatorResId, clickRunnable);
            } catch (Throwable t) {
                // Resources$NotFoundException
                setVisibility(GONE);
            }
        }
    }

    /**
     * Makes the bar visible even if the text is empty; an empty or null tip keeps the text from
     * before.
     */
    public void setTipAndClickEvent(String tip, int indicatorResId, Runnable clickRunnable) {
        setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(tip)) {
            mTips.setText(tip);
        }
        if (indicatorResId > 0) {
            Drawable drawable = getContext().getResources().getDrawable(indicatorResId);
            mIndicator.setImageDrawable(drawable);
            mIndicator.setVisibility(VISIBLE);
        } else {
            mIndicator.setVisibility(GONE);
        }

        // Replaces the earlier action; null turns taps on the icon into no-ops.
        mClickRunnable = clickRunnable;
    }

    /**
     * Unlike the int overload, this one sets its fields directly, so it always shows the bar.
     */
    public void setTipAndClickToClose(String tip, int indicatorResId) {
        isClosed = false;
        setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(tip)) {
            mTips.setText(tip);
        }
        if (indicatorResId > 0) {
            Drawable drawable = getContext().getResources().getDrawable(indicatorResId);
            mIndicator.setImageDrawable(drawable);
            mIndicator.setVisibility(VISIBLE);
        } else {
            mIndicator.setVisibility(GONE);
        }
        mClickRunnable = new Runnable() {
            @Override
            public void run() {
                isClosed = true;
                setVisibility(GONE);
            }
        };
    }

    /**
     * Written by the setters and read by the icon's click listener.
     */
    private Runnable mClickRunnable;

    /**
     * True only after the close action has run and before the next close-style tip is shown.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * isClosed is reset before the resource lookup. With a resId of 0 or less the flag is cleared
     * while the bar and its click action stay as they were.
     */
    public void setTipAndClickToClose(int resId, int indicatorResId) {
        isClosed = false;
        setTipAndClickEvent(resId, indicatorResId, new Runnable() {
            @Override
            public void run() {
                isClosed = true;
                setVisibility(GONE);
            }
        });
    }
}
