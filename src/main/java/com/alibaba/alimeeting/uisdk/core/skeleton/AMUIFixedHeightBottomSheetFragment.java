/*
 * Shows a bottom sheet with a height cap and decides, across pause and start, whether the sheet
 * should stay up. onCreateDialog builds an AMUIFixedHeightBottomSheetDialog and keeps a weak
 * reference to it, which removeContainerChild later uses to reach the sheet's container. show,
 * onStart, onPause and onCancel share two flags. onPause turns the showing flag into
 * mNeedHideOnStart, and a later onStart dismisses the sheet when that flag is set.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.alimeeting.uisdk.R;

import java.lang.ref.WeakReference;

/**
 * 最大高度的bootomSheet
 */
public class AMUIFixedHeightBottomSheetFragment extends AMUIBaseBottomSheetFragment {

    protected static final String KEY_PARAM_MAX_HEIGHT = "maxHeight";
    /**
     * Height cap handed to the dialog. It is read from the arguments only when checkMaxHeight is
     * set; otherwise it keeps whatever a subclass assigned, which is 0 by default.
     */
    protected int mMaxHeight;
    protected boolean mNeedHideOnStart = false;
    /**
     * When true, onCreateDialog replaces mMaxHeight with the KEY_PARAM_MAX_HEIGHT argument, or
     * with -1 if that argument or the arguments bundle is missing.
     */
    protected boolean checkMaxHeight = false;
    private boolean mIsDialogShowing = false;
    /**
     * Set after the first onStart, so the very first start never dismisses the sheet.
     */
    private boolean mHasStart;
    /**
     * Weak, so the fragment does not keep a finished dialog alive. It is replaced each time
     * onCreateDialog runs.
     */
    private WeakReference<Dialog> lastDialog;

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelCalled();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogDismiss();
    }

    @CallSuper
    protected void onDialogShow() {

    }

    protected void onDialogDismiss() {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (checkMaxHeight) {
            mMaxHeight = this.getArguments() != null ? this.getArguments().getInt(KEY_PARAM_MAX_HEIGHT, -1) : -1;
        }

        final AMUIFixedHeightBottomSheetDialog bottomSheetDialog = new AMUIFixedHeightBottomSheetDialog(getContext(), getSheetTheme(), mMaxHeight);
        lastDialog = new WeakReference<>(bottomSheetDialog);
        return bottomSheetDialog;
    }

    @Override
    public int getSheetTheme() {
        return R.style.AliMeetingUI_BottomSheet_Custom;
    }

    @Override
    public int getTheme() {
        return R.style.AliMeetingUI_BottomSheet_Custom;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        super.show(manager, tag);
        mIsDialogShowing = true;
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, String tag) {
        mIsDialogShowing = true;
        return super.show(transaction, tag);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Example: the sheet is shown and then paused. The showing flag is true, so
        // mNeedHideOnStart becomes false and the showing flag resets to false. This also
        // overwrites any true value that onCancelCalled set earlier.
        mNeedHideOnStart = !mIsDialogShowing;
        mIsDialogShowing = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean needHide = needHideOnStart();
        Dialog dialog = getDialog();
        // Dismisses only on a repeat start while a dialog exists. In every other case the sheet
        // counts as showing again.
        if (needHide && mHasStart && dialog != null) {
            dismiss();
        } else {
            mIsDialogShowing = true;
        }
        mHasStart = true;
    }

    /**
     * 从bottomSheet容器中移除指定view
     */
    protected void removeContainerChild(View view) {
        if (lastDialog != null && view != null) {
            Dialog dialog = lastDialog.get();
            if (dialog != null && dialog.getWindow() != null) {
                // Looks up the Material bottom sheet frame inside the dialog window. Nothing
                // happens if the dialog was collected or has no window.
                View container = dialog.getWindow().findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (container != null) {
                    ((ViewGroup) container).removeView(view);
                }
            }
        }
    }

    /**
     * start时是否默认隐藏
     */
    protected boolean needHideOnStart() {
        // Subclasses may override this to force or suppress the dismissal in onStart.
        return mNeedHideOnStart;
    }

    protected void onCancelCalled() {
        this.mNeedHideOnStart = true;
    }


    public AMUIFixedHeightBottomSheetFragment safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
        return this;
    }
}
