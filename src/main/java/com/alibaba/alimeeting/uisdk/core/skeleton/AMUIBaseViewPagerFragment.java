/*
 * Fragment for pages shown inside a pager. It turns off the base class's tracing and reports
 * create and start itself, while page start and end are reported only through explicit startPage
 * and endPage calls from the owner. Resume, pause and visibility changes are not traced for this
 * type.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace;

public class AMUIBaseViewPagerFragment extends AMUIBaseFragment {
    /**
     * pageStatus records the last explicit page call; STATUS_NONE means neither startPage nor
     * endPage has been called yet.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_STOP = 2;

    private int pageStatus = STATUS_NONE;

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

    public void startPage() {
        pageStatus = STATUS_START;
        AMUIPageTrace.onPageStart(this, getFragmentName());
    }

    public void endPage() {
        pageStatus = STATUS_STOP;
        AMUIPageTrace.onPageEnd(this, getFragmentName());
    }

    /**
     * If the view is destroyed while the page is still started, endPage is sent so that every
     * traced page start gets a matching end. A page that was already ended, or never started, is
     * left alone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pageStatus == STATUS_START) {
            endPage();
        }
    }

    @Override
    protected boolean ignorePageTrace() {
        return true;
    }

}
