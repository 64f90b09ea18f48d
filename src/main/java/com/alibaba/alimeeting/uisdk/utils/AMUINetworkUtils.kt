/*
 * Static network-state queries built on the active network reported by ConnectivityManager, plus
 * one telephony check. Every call reads current system state, and nothing is cached between calls.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

object AMUINetworkUtils {

    /**
     *
     * 检查连接网络是否可用
     *
     * @return boolean
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A null context, a missing service or no active network gives false.
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isWifiEnabled(context: Context): Boolean {
        val connectivity = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val manager = context
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val info = connectivity.activeNetworkInfo
        // Any connected active network of any type returns true here.
        if (info != null && info.state == NetworkInfo.State.CONNECTED) {
            return true
        }

        // With no connected active network, true is returned only when telephony reports UMTS.
        val netType = manager.networkType
        if (netType == TelephonyManager.NETWORK_TYPE_UMTS) {
            return true
        }

        return false
    }

    /**
     * 是否处于wifi网络环境
     */
    @JvmStatic
    fun isWifi(context: Context): Boolean {
        return getNetWorkType(context) == ConnectivityManager.TYPE_WIFI
    }

    /**
     * 获取网络类型
     */
    @JvmStatic
    fun getNetWorkType(context: Context): Int {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // -1 means no active network, so isWifi then returns false.
        return connectivityManager.activeNetworkInfo?.type ?: -1
    }
}
