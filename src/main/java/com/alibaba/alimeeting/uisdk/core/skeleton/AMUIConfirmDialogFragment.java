/*
 * Two-button confirmation dialog set up through chained setters and shown with safeShow, which
 * hands off to AMUIBaseDialogFragment.safeShowFragment. onCreate stores the activity and sets the
 * frameless theme. onCreateDialog then builds an AlertDialog that includes the title, the message
 * and each button only when its text is non-empty. The left text becomes the negative button and
 * the right text the positive one; each forwards to its View listener with the real Button.
 * Cancelling the dialog calls the cancel listener with a null view.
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

public class AMUIConfirmDialogFragment extends AppCompatDialogFragment {

    /**
     * Set in onCreate and used as the builder context, so the dialog can only be built after the
     * fragment has been created.
     */
    private Activity mActivity;
    private CharSequence mMessage;
    private CharSequence mTitle;
    private CharSequence mLeftBtnText;
    private CharSequence mRightBtnText;
    private boolean mCancelable;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;
    /**
     * Used as a cancel callback. onCancel invokes it with a null View, so an implementation must
     * not use its argument.
     */
    private View.OnClickListener mOnCancelListener;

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
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }
        // A button is added only when its text is non-empty. If both texts are null or empty, the
        // dialog shows no buttons at all.
        if (!TextUtils.isEmpty(mLeftBtnText)) {
            builder.setNegativeButton(mLeftBtnText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The Button is looked up on the live dialog at click time, so the
                            // listener gets the real negative button view. With no listener set,
                            // the click only closes the dialog.
                            if (mLeftClickListener != null) {
                                Button button = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
                                mLeftClickListener.onClick(button);
                            }
                        }
                    });
        }
        // The right button maps to AlertDialog's positive slot and the left button to the negative
        // slot, so the platform's ordering of those slots decides where each appears on screen.
        if (!TextUtils.isEmpty(mRightBtnText)) {
            builder.setPositiveButton(mRightBtnText,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mRightClickListener != null) {
                        Button button = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE);
                        mRightClickListener.onClick(button);
                    }
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        // mCancelable defaults to false, so touching outside the dialog does not cancel it unless
        // setCancelable(true) was called before the dialog was built.
        alertDialog.setCanceledOnTouchOutside(mCancelable);
        return alertDialog;
    }

    public AMUIConfirmDialogFragment setTitle(CharSequence text) {
        mTitle = text;
        return this;
    }

    public AMUIConfirmDialogFragment setMessage(CharSequence text) {
        mMessage = text;
        return this;
    }

    public AMUIConfirmDialogFragment setLeftBtnText(CharSequence text) {
        mLeftBtnText = text;
        return this;
    }

    public AMUIConfirmDialogFragment setRightBtnText(CharSequence text) {
        mRightBtnText = text;
        return this;
    }

    public AMUIConfirmDialogFragment setLeftClickListener(View.OnClickListener listener) {
        mLeftClickListener = listener;
        return this;
    }

    public AMUIConfirmDialogFragment setRightClickListener(View.OnClickListener listener) {
        mRightClickListener = listener;
        return this;
    }

    public AMUIConfirmDialogFragment setOnCancelListener(View.OnClickListener listener) {
        mOnCancelListener = listener;
        return this;
    }

    /**
     * Runs when the dialog is cancelled, not when a button dismisses it, so a button press never
     * reaches this listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mOnCancelListener != null) {
            mOnCancelListener.onClick(null);
        }
    }

    /**
     * Records the flag for onCreateDialog as well as setting the fragment's own cancel state.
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
    public AMUIConfirmDialogFragment safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
        return this;
    }

}
