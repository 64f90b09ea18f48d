/*
 * Modal loading indicator: a frameless dialog with a progress bar and an optional message line.
 * The text and the cancelability can be set before the view exists. They are kept in fields and
 * applied when onCreateView inflates the layout.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.alimeeting.uisdk.R;

public class AMUILoadingDialogFragment extends AppCompatDialogFragment {
    private CharSequence mInfoText;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private boolean mCancelable = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AliMeetingUI_Dialog_Progress);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout_ attributes on the layout's root view are not
        // applied.
        View v = inflater.inflate(R.layout.fragment_meeting_loading_dialog, null);
        mTextView = v.findViewById(R.id.tv_info);
        mProgressBar = v.findViewById(R.id.progressBar);
        // Null or empty text hides the line instead of showing a blank row.
        if (TextUtils.isEmpty(mInfoText)) {
            mTextView.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(mInfoText);
        }
        // Reapplies the stored cancelability now that the dialog exists, and ties
        // cancel-on-outside-touch to the same value.
        super.setCancelable(mCancelable);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(mCancelable);
            Window window = dialog.getWindow();
            // The translucent status flag is cleared only on API 19 and up, where that flag
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        return v;
    }

    /**
     * Can be called before or after the view is created. The text is always stored, but it is
     * shown at once only if the view already exists.
     */
    public AMUILoadingDialogFragment setInfo(CharSequence info) {
        mInfoText = info;
        if (mTextView != null) {
            if (TextUtils.isEmpty(mInfoText)) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(mInfoText);
            }
        }
        return this;
    }


    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        mCancelable = cancelable;
    }

    public AMUILoadingDialogFragment safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
        return this;
    }
}
