/*
 * Provides a text view that sizes its own width to its text, capped by a maximum worked out once
 * from the screen width. The cap comes from init, and the setMaxWidth override keeps it from being
 * changed. After each layout, and once the main queue goes idle after a non-null setText,
 * checkLayoutSize sets the layout width to the measured text width plus padding, limited to the
 * cap.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;

public class AMUIMeetingEntryTextView extends AppCompatTextView {
    private static final String TAG = "AutoLayoutTextView";
    /**
     * Stays 0 until init runs at the end of the constructor.
     */
    private int mMaxLayoutWidth = 0;

    public AMUIMeetingEntryTextView(Context context) {
        this(context, null);
    }

    public AMUIMeetingEntryTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMUIMeetingEntryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int ivIconWidth = AMUIMeetingUIUtilsKt.dpToPx(context, 36);
        // Example at 1080 px wide and density 3: 1080 − 48·2 − 24 − 108 = 852, while 60% is 648,
        // so the cap is 648.
        int cameraCloseWidth = screenWidth - AMUIMeetingUIUtilsKt.dpToPx(context, 16) * 2 - AMUIMeetingUIUtilsKt.dpToPx(context, 8) - ivIconWidth;
        int maxWidth = (int) (screenWidth * 0.6f);
        int maxLayoutWidth = Math.min(cameraCloseWidth, maxWidth);
        mMaxLayoutWidth = maxLayoutWidth;
        setMaxWidth(mMaxLayoutWidth);
    }
    /**
     * Whatever width is passed in, the stored cap is applied instead.
     */
    @Override
    public void setMaxWidth(int maxPixels) {
        // 禁止外部修改widthTextView的宽度
        super.setMaxWidth(mMaxLayoutWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after layout, so a width change here takes effect on a later layout pass.
        checkLayoutSize();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (text != null) {
            MessageQueue queue = Looper.myQueue();
            // Returning false removes the handler after it runs once, so each setText queues
            // exactly one check.
            queue.addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    checkLayoutSize();
                    return false;
                }
            });
        }
    }

    /**
     * Only changes the layout params object; it does not request a new layout. Example: text 300
     * px wide with 40 px of padding gives 340, or the cap if that is smaller. Text at or above the
     * cap gets the cap without padding.
     */
    private void checkLayoutSize() {
        String text = getText().toString();
        float textWidth = getPaint().measureText(text);
        if (textWidth >= mMaxLayoutWidth) {
            getLayoutParams().width = mMaxLayoutWidth;
        } else {
            int padding = getPaddingStart() + getPaddingEnd();
            getLayoutParams().width = Math.min((int) (textWidth + padding), mMaxLayoutWidth);
        }
    }
}
