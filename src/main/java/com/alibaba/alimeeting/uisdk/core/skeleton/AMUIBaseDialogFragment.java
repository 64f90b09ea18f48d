/*
 * Base dialog fragment that reports its create, start, resume, pause and visibility changes to
 * AMUIPageTrace under the name from getFragmentName. It also holds the static safeShowFragment,
 * which the other fragments and dialogs here use to add themselves to an activity. That method
 * always commits on the main thread, posting through runOnUiThread when it is called from another
 * thread. It skips the add when the activity is finishing or the fragment is already added.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace;

public class AMUIBaseDialogFragment extends AppCompatDialogFragment {

    private DialogInterface.OnDismissListener mDismissListener = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AMUIPageTrace.onFragmentCreated(this, getFragmentName());
    }

    @Override
    public void onStart() {
        super.onStart();
        AMUIPageTrace.onFragmentStarted(this, getFragmentName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AMUIPageTrace.onFragmentResume(this, getFragmentName());
    }

    @Override
    public void onPause() {
        super.onPause();
        AMUIPageTrace.onFragmentPaused(this, getFragmentName());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        AMUIPageTrace.onFragmentVisibleChange(this, getFragmentName(), isVisibleToUser);
    }

    public void safeShow(FragmentActivity activity, String tag) {
        safeShowFragment(activity, this, tag);
    }

    /**
     * A null or empty tag becomes "fragment_" plus the simple class name, e.g.
     * "fragment_AMUIConfirmDialogFragment". Because the add uses commitAllowingStateLoss, it does
     * not throw when the activity has already saved its state.
     */
    public static void safeShowFragment(FragmentActivity activity, Fragment fragment, String tag) {
        if (activity != null && fragment != null) {
            if (TextUtils.isEmpty(tag)) {
                tag = "fragment_" + fragment.getClass().getSimpleName();
            }
            // Off the main thread the isFinishing and isAdded checks move into the posted
            // runnable, so they are read when the transaction runs, not when the call was made.
            // finalTag exists because the lambda needs an effectively final copy of the reassigned
            // tag.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                String finalTag = tag;
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !fragment.isAdded()) {
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.add(fragment, finalTag);
                        transaction.commitAllowingStateLoss();
                    }
                });
            } else if (!activity.isFinishing() && !fragment.isAdded()) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.add(fragment, tag);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    protected boolean isIgnore() {
        return false;
    }

    /**
     * The superclass dismiss handling runs first, then the optional listener receives the same
     * dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * This name is passed to every AMUIPageTrace call. It defaults to the runtime subclass's
     * simple name, so subclasses are traced under their own names unless they override it.
     */
    protected String getFragmentName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDestroyView() {
       super.onDestroyView();
    }

}
