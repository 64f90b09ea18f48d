/*
 * Shows a one-button alert dialog whose title, message, button text, click listener and cancel
 * setting are given through chained setters and shown with safeShow, which hands off to
 * AMUIBaseDialogFragment.safeShowFragment. onCreate stores the host activity and sets the
 * frameless theme. onCreateDialog later builds an AlertDialog from the stored fields, so the
 * setters only take effect if they are called before the dialog is created.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.alimeeting.uisdk.R;

public class AMUIAlertDialogFragment extends AppCompatDialogFragment {

    /**
     * Set in onCreate and used as the builder context in onCreateDialog, so it is null until the
     * fragment has been created.
     */
    private Activity mActivity;
    private CharSequence mInfoText;
    private CharSequence mBtnText;
    private CharSequence mTitleText;
    private boolean mCancelable;
    private View.OnClickListener mOnClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        setStyle(STYLE_NO_FRAME, R.style.AliMeetingUI_Dialog_Theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AliMeetingUI_Dialog_Theme_Light_Alert);
        // A null or empty title leaves the builder without a title, so only the message and button
        // are shown.
        if (!TextUtils.isEmpty(mTitleText)) {
            builder.setTitle(mTitleText);
        }
        // The button label falls back to the common confirm string when mBtnText is null or empty.
        // The click handler looks up the positive Button on the live dialog, so the View listener
        // receives the real button view. With no listener set, the click only closes the dialog,
        // as AlertDialog buttons do.
        builder.setMessage(mInfoText)
                .setPositiveButton(TextUtils.isEmpty(mBtnText) ?
                                getString(R.string.meeting_common_confirm) : mBtnText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mOnClickListener != null) {
                                    Button button = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE);
                                    mOnClickListener.onClick(button);
                                }
                            }
                        }).setCancelable(mCancelable);
        return builder.create();
    }

    public AMUIAlertDialogFragment setInfo(CharSequence infoText) {
        mInfoText = infoText;
        return this;
    }

    public AMUIAlertDialogFragment setButtonText(CharSequence text) {
        mBtnText = text;
        return this;
    }

    public AMUIAlertDialogFragment setTitle(CharSequence text) {
        mTitleText = text;
        return this;
    }

    public AMUIAlertDialogFragment setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    /**
     * Also stores the flag so that onCreateDialog passes it to the builder, not only to the
     * fragment's own cancel state.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.mCancelable = cancelable;
    }

    /**
     * Returns this so the call can be chained. Nothing is shown when the activity is null or
     * finishing, or when the fragment is already added.
     */
    public AMUIAlertDialogFragment safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
        return this;
    }

}
