package com.obravex.meeting.impl.utils

import android.os.Handler
import android.os.Looper
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Runs actions on the main thread or on the io pool, now or after a delay. A cancelled task that
 * has not started yet never runs.
 */
object AMSDKSchedulerUtils {

    interface AMSDKTask {
        val isCanceled: Boolean

        fun cancel()
    }

    private class Task(private val action: () -> Unit) : AMSDKTask, Runnable {
        @Volatile
        override var isCanceled = false

        override fun run() {
            if (!isCanceled) {
                action()
            }
        }

        override fun cancel() {
            isCanceled = true
        }
    }

    fun isInMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }

    fun scheduleMain(action: () -> Unit): AMSDKTask = scheduleMain(action, 0)

    fun scheduleIo(action: () -> Unit): AMSDKTask = scheduleIo(action, 0)

    fun scheduleMain(action: () -> Unit, delayMs: Long): AMSDKTask {
        val task = Task(action)
        Handler(Looper.getMainLooper()).postDelayed(task, delayMs)
        return task
    }

    fun scheduleIo(action: () -> Unit, delayMs: Long): AMSDKTask {
        val task = Task(action)
        Schedulers.io().scheduleDirect(task, delayMs, TimeUnit.MILLISECONDS)
        return task
    }
}
