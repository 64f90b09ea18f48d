// Stands in for the permission library (com.obravex.permission is not served): it checks permissions
// with the platform and asks the user for the missing ones through the activity.
package com.obravex.permission

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun interface PermissionCallBack {
    fun onResult(granted: List<PermissonResult>, denied: List<PermissonResult>)
}

object PermissionUtil {

    private var appContext: Context? = null

    @JvmStatic
    fun initialize(app: Application) {
        appContext = app
    }

    /**
     * Checks each permission; when some are missing, asks the user for them and reports once the user
     * has answered, otherwise reports at once. Every permission is reported as granted or denied.
     */
    @JvmStatic
    fun checkAndRequestPermissions(activity: FragmentActivity, permissions: Array<String>, callBack: PermissionCallBack) {
        val context = appContext ?: activity
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callBack.onResult(permissions.map { PermissonResult(it, true) }, emptyList())
            return
        }
        val fragment = RequestFragment()
        fragment.onAnswer = { asked, results ->
            val denied = asked.filterIndexed { i, _ -> results.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            callBack.onResult(
                permissions.filter { it !in denied }.map { PermissonResult(it, true) },
                denied.map { PermissonResult(it, false) })
        }
        activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss()
        fragment.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
    }

    private const val TAG = "PermissionUtil"
    private const val REQUEST_CODE = 0x5E1

    /** Receives the user's answer and removes itself. */
    class RequestFragment : Fragment() {
        internal var onAnswer: ((List<String>, IntArray) -> Unit)? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            onAnswer?.invoke(permissions.toList(), grantResults)
            onAnswer = null
        }
    }
}
