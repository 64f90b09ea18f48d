/*
 * Sets up an activity that reads the theme's close animations on creation and applies them on
 * finish, colors the status bar, and reports page start and end to AMUIPageTrace unless
 * hasFragment is true. It also manages one reusable loading dialog fragment. onCreate runs
 * initActivityAnim and then initActivity. Every showProgressDialog overload ends in the String
 * version, which drops calls made within 100 ms of the last one and shows an already visible
 * dialog again with the new text.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.utils.getStatusBarHeight
import com.alibaba.alimeeting.uisdk.utils.setColor

open class AMUIMeetingBaseActivity : AppCompatActivity() {
    private var progressDialog: AMUILoadingDialogFragment? = null

    private var mStatusBarHeight: Int = 0

    protected var mCloseEnterAnimation = 0
    protected var mCloseExitAnimation = 0

    var mLastPrecessTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivityAnim()
        initActivity()
    }

    @SuppressLint("ResourceType")
    fun initActivityAnim() {
        // The theme's windowAnimationStyle is read first, and its resource id then serves as the
        // style from which the close enter and exit animations are resolved; each falls back to 0
        // when unset.
        var typedArray = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowAnimationStyle))
        val windowAnimationStyleResId = typedArray.getResourceId(0, 0)
        typedArray.recycle()
        typedArray =
            theme.obtainStyledAttributes(
                windowAnimationStyleResId,
                intArrayOf(
                    android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation
                )
            )
        mCloseEnterAnimation = typedArray.getResourceId(0, 0)
        mCloseExitAnimation = typedArray.getResourceId(1, 0)
        typedArray.recycle()
    }

    protected fun initActivity() {
        mStatusBarHeight = getStatusBarHeight(this)
        setStatusBarColor(getStatusBarColor())
    }

    @ColorRes
    protected fun getStatusBarColor(): Int {
        return R.color.meeting_common_status_bar
    }

    protected fun setStatusBarColor(resId: Int) {
        setColor(this, ContextCompat.getColor(this, resId))
    }

    override fun onPause() {
        super.onPause()
        // When hasFragment returns true the activity skips its own page report, so page time isn't
        // recorded both here and by fragments that call onPageStart and onPageEnd themselves.
        if (!hasFragment()) {
            AMUIPageTrace.onPageEnd(this, getPageName())
        }
    }

    override fun onResume() {
        super.onResume()
        if (!hasFragment()) {
            AMUIPageTrace.onPageStart(this, getPageName())
        }
    }

    open fun getPageName(): String = javaClass.simpleName

    protected open fun hasFragment(): Boolean = false

    override fun finish() {
        super.finish()
        // This runs after super.finish so the pair read in initActivityAnim is used for this exit;
        // an id of 0 means no animation for that side.
        overridePendingTransition(
            mCloseEnterAnimation,
            mCloseExitAnimation
        )
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // Any error thrown while restoring saved state is caught and ignored, so the activity
        // carries on instead of ending here.
        try {
            super.onRestoreInstanceState(savedInstanceState)
        } catch (e: Throwable) {
        }
    }

    open fun showProgressDialog() {
        showProgressDialog(getString(R.string.meeting_common_loading), true)
    }

    open fun showProgressDialog(@StringRes resId: Int, cancelAble: Boolean) {
        showProgressDialog(getString(resId), cancelAble)
    }

    open fun showProgressDialog(tip: String?, cancelAble: Boolean = true) {
        // A call within 100 ms of the last accepted one is dropped. For example, calls at 1000 and
        // 1050 ms show once, and a call at 1100 ms is accepted again.
        if (System.currentTimeMillis() - mLastPrecessTime < 100) {
            return
        }
        mLastPrecessTime = System.currentTimeMillis()
        if (progressDialog == null) {
            progressDialog = AMUILoadingDialogFragment()
        }
        // A dialog on screen is dismissed at once, so it is no longer added and is shown again
        // below with the new text.
        if (progressDialog!!.isVisible) {
            progressDialog!!.dismissAllowingStateLoss()
            // The dismiss is run now so that isAdded is false below and the fragment can be added
            // again.
            supportFragmentManager.executePendingTransactions()
        }
        // A null tip falls back to the default loading text.
        val infoText = tip ?: getString(R.string.meeting_common_loading)
        progressDialog!!.isCancelable = cancelAble
        progressDialog!!.setInfo(infoText)
        // The add is committed with state loss allowed, so it does not throw when called after
        // onSaveInstanceState.
        if (!progressDialog!!.isAdded) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(progressDialog!!, "progress_dialog")
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    open fun dismissProgressDialog() {
        progressDialog?.dismissAllowingStateLoss()
    }
}
