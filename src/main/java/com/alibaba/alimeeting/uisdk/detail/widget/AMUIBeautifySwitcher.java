/*
 * Provides a tappable on/off pill for the beauty effect. It inflates its own layout, sets padding
 * and a background, and listens for clicks on itself. Each click flips the state through
 * setSwitchState, which updates the label and reports the new state to the listener. A
 * programmatic setSwitchState call reports in the same way.
 */
package com.alibaba.alimeeting.uisdk.detail.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;

public class AMUIBeautifySwitcher extends LinearLayout implements View.OnClickListener {

    /**
     * Starts false, but the label is not set until setSwitchState is first called.
     */
    boolean isSwitchOn;
    /**
     * Single listener, replaced on each set; null means no callback.
     */
    IAMUISwitchStateChangeListener stateChangeListener;
    TextView switchTxt;

    public AMUIBeautifySwitcher(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public AMUIBeautifySwitcher(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AMUIBeautifySwitcher(Context context) {
        super(context);
        initView();
    }

    /**
     * Every constructor calls this, so switchTxt is ready before setSwitchState can be used.
     * Padding is 4 dp left and right and 5 dp top and bottom.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_meeting_beauty_switch, this);
        switchTxt = findViewById(R.id.switchTxt);
        int leftRightPadding = AMUIMeetingUIUtilsKt.dpToPx(getContext(),4);
        int topBottomPadding = AMUIMeetingUIUtilsKt.dpToPx(getContext(),5);
        setPadding(leftRightPadding,topBottomPadding,leftRightPadding,topBottomPadding);
        Drawable bkDrawable = getContext().getResources().getDrawable(R.drawable.bg_meeting_beautify_switch);
        setBackground(bkDrawable);

        setOnClickListener(this);
    }


    public void setSwitchStateChangeListener(IAMUISwitchStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    /**
     * The listener fires on every call, even when the state does not change, so callers that sync
     * the state should not feed the callback back into this method.
     */
    public void setSwitchState(boolean isSwitchOn) {
        this.isSwitchOn = isSwitchOn;
        if (this.isSwitchOn) {
            switchTxt.setText(R.string.meeting_beauty_switch_on);
        } else {
            switchTxt.setText(R.string.meeting_beauty_switch_off);
        }
        if (stateChangeListener != null) {
            stateChangeListener.onSwitchStateChange(this.isSwitchOn);
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles the state, so a listener sees the new value after each tap.
        setSwitchState(!this.isSwitchOn);
    }

    public interface IAMUISwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }

}
