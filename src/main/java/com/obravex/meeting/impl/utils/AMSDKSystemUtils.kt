package com.obravex.meeting.impl.utils

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Process
import okhttp3.OkHttpClient
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

object AMSDKSystemUtils {
    private var cachedIpAddress: String? = null

    fun isDebuggable(ctx: Context?): Boolean {
        return ctx != null && (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun hasCameraPermission(ctx: Context?): Boolean {
        return hasPermission(ctx, Manifest.permission.CAMERA)
    }

    fun hasPermission(ctx: Context?, permission: String): Boolean {
        return ctx != null && ctx.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, looked up once.
     */
    fun getCachedIpAddress(): String? {
        if (cachedIpAddress == null) {
            cachedIpAddress = try {
                NetworkInterface.getNetworkInterfaces()?.toList()
                    ?.filter { it.isUp && !it.isLoopback }
                    ?.flatMap { it.inetAddresses.toList() }
                    ?.firstOrNull { it is Inet4Address }?.hostAddress
            } catch (e: Exception) {
                null
            }
        }
        return cachedIpAddress
    }

    fun getNetworkType(ctx: Context?): String? {
        val manager = ctx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return try {
            manager?.activeNetworkInfo?.typeName
        } catch (e: Exception) {
            null
        }
    }
}

/**
 * The client shared by the status channel and the media connection. usePre (pre-release
 * environment) needs no client setting of its own here: the environment is the meeting domain.
 */
fun createOkHttpClient(usePre: Boolean): OkHttpClient? {
    return OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
