/*
 * Base fragment that reports create, start, resume, pause and visibility-hint changes to
 * AMUIPageTrace unless ignorePageTrace returns true. Its safeShow hands off to
 * AMUIBaseDialogFragment.safeShowFragment.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace;

public class AMUIBaseFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ignorePageTrace()) {
            AMUIPageTrace.onFragmentCreated(this, getFragmentName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!ignorePageTrace()) {
            AMUIPageTrace.onFragmentStarted(this, getFragmentName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!ignorePageTrace()) {
            AMUIPageTrace.onFragmentResume(this, getFragmentName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!ignorePageTrace()) {
            AMUIPageTrace.onFragmentPaused(this, getFragmentName());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!ignorePageTrace()) {
            AMUIPageTrace.onFragmentVisibleChange(this, getFragmentName(), isVisibleToUser);
        }
    }

    public void safeShow(FragmentActivity activity, String tag) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag);
    }

    /**
     * This name is passed to AMUIPageTrace. It defaults to the runtime class's simple name, so
     * each subclass is traced under its own name.
     */
    protected String getFragmentName() {
        return getClass().getSimpleName();
    }

    /**
     * Checked before each of the five trace calls in this class. A subclass returns true to turn
     * all of them off, as the view-pager subclass does so it can report its own events.
     */
    protected boolean ignorePageTrace() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
