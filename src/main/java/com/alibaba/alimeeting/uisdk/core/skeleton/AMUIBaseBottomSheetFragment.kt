/*
 * Shows a bottom sheet dialog that opens fully expanded, reports each lifecycle step to
 * AMUIPageTrace under getFragmentName, and can show a loading dialog as a child fragment. The
 * fragment counts as visible only when its own user-visible hint and every ancestor's hint are
 * true, and that combined hint gates showProgressDialog. The loading dialog is dismissed whenever
 * the view is destroyed.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class AMUIBaseBottomSheetFragment : BottomSheetDialogFragment() {
    private var mProgressDialog: AMUILoadingDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AMUIPageTrace.onFragmentCreated(this, getFragmentName())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dismissDialog()
    }

    override fun onStart() {
        super.onStart()
        // The dialog property is copied into a local so the smart cast in the is-check below
        // holds.
        val dialog = dialog
        val bottomSheetInternal =
            if (dialog is BottomSheetDialog) {
                // design_bottom_sheet is the Material sheet container; its behavior is set to
                // expanded so a tall sheet opens fully instead of stopping at the peek height.
                dialog.delegate.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            } else {
                null
            }
        if (bottomSheetInternal != null) {
            BottomSheetBehavior.from(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
        }
        AMUIPageTrace.onFragmentStarted(this, getFragmentName())
    }

    override fun onResume() {
        super.onResume()
        AMUIPageTrace.onFragmentResume(this, getFragmentName())
        AMUIPageTrace.onPageStart(this, getFragmentName())
    }

    override fun onPause() {
        super.onPause()
        AMUIPageTrace.onFragmentPaused(this, getFragmentName())
        AMUIPageTrace.onPageEnd(this, getFragmentName())
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        AMUIPageTrace.onFragmentVisibleChange(this, getFragmentName(), isVisibleToUser)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if this runs while detached; the theme comes from getSheetTheme, which
        // subclasses may override.
        return BottomSheetDialog(context!!, getSheetTheme())
    }

    open fun getSheetTheme(): Int = com.alibaba.alimeeting.uisdk.R.style.AliMeetingUI_BottomSheet_Custom

    protected fun showProgressDialog(str: String) {
        // Because getUserVisibleHint is overridden below, this returns early when this fragment or
        // any of its ancestors is not user-visible.
        if (!userVisibleHint) {
            return
        }
        if (mProgressDialog == null) {
            mProgressDialog = AMUILoadingDialogFragment()
        }
        // The text is set even when the fragment is hidden, so an open dialog shows it; the dialog
        // is only shown while this fragment is visible and the dialog isn't showing yet.
        mProgressDialog?.setInfo(str)
        if (!isVisible) {
            return
        }
        if (mProgressDialog?.isVisible == false) {
            mProgressDialog?.show(childFragmentManager, "progress_dialog")
        }
    }

    protected fun dismissDialog() {
        mProgressDialog?.dismissAllowingStateLoss()
    }

    protected open fun getFragmentName(): String = javaClass.simpleName

    /**
     * Walks up the parent chain, returns false at the first ancestor whose hint is false, and
     * returns true when there is no parent.
     */
    protected open fun parentUserVisibleHint(): Boolean {
        var parent: Fragment? = parentFragment
        while (parent != null) {
            if (!parent.userVisibleHint) {
                return false
            }
            parent = parent.parentFragment
        }
        return true
    }

    override fun getUserVisibleHint(): Boolean = super.getUserVisibleHint() && parentUserVisibleHint()
}
