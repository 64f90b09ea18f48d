package com.alibaba.alimeeting.uisdk.utils

import android.os.Looper
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

internal object AMUISchedulerUtils {

    /**
     * False on any thread without a Looper, since myLooper() then returns null.
     */
    @JvmStatic
    val isInMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun scheduleMain(r: Runnable): Task = scheduleRunnable(AndroidSchedulers.mainThread(), r)

    @JvmStatic
    fun scheduleMain(action: () -> Unit): Task =
        scheduleAction(AndroidSchedulers.mainThread(), action)

    @JvmStatic
    fun scheduleMain(r: Runnable, delayMillis: Long): Task =
        scheduleRunnable(AndroidSchedulers.mainThread(), r, delayMillis)

    @JvmStatic
    fun scheduleIo(r: Runnable): Task = scheduleRunnable(Schedulers.io(), r)

    @JvmStatic
    fun scheduleIo(r: Runnable, delayMillis: Long): Task =
        scheduleRunnable(Schedulers.io(), r, delayMillis)

    @JvmStatic
    fun scheduleCompute(r: Runnable): Task = scheduleRunnable(Schedulers.computation(), r)

    @JvmStatic
    fun scheduleCompute(r: Runnable, delayMillis: Long): Task =
        scheduleRunnable(Schedulers.computation(), r, delayMillis)

    /**
     * Each call uses a fresh worker, disposed once the action has run or thrown, or when the task
     * is canceled, so no worker outlives its single task.
     */
    @JvmStatic
    fun scheduleAction(scheduler: Scheduler, action: () -> Unit): Task {
        val worker = scheduler.createWorker()
        val runnable = runOnceOn(worker, Runnable(action))
        worker.schedule(runnable)
        return ScheduleTask(worker)
    }

    @JvmStatic
    fun scheduleRunnable(scheduler: Scheduler, r: Runnable): Task {
        val worker = scheduler.createWorker()
        val runnable = runOnceOn(worker, r)
        worker.schedule(runnable)
        return ScheduleTask(worker)
    }

    @JvmStatic
    fun scheduleRunnable(scheduler: Scheduler, r: Runnable, delayMillis: Long): Task {
        val worker = scheduler.createWorker()
        val runnable = runOnceOn(worker, r)
        // delayMillis is read as milliseconds; the runnable waits that long on the worker before
        // running.
        worker.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS)
        return ScheduleTask(worker)
    }

    /** Runs [r], then disposes [worker], also when [r] throws. */
    private fun runOnceOn(worker: Scheduler.Worker, r: Runnable) = Runnable {
        try {
            r.run()
        } finally {
            worker.dispose()
        }
    }

    /**
     * Handle returned by every schedule call; cancel() stops a task that has not yet run.
     */
    interface Task {
        fun cancel()
        fun isCanceled(): Boolean
    }

    /**
     * The delegate is the task's worker: disposing it drops the task if it has not run. A null
     * delegate counts as already canceled, and cancel() then does nothing.
     */
    private class ScheduleTask(private val delegate: Disposable?) : Task {
        override fun cancel() {
            delegate?.dispose()
        }

        override fun isCanceled(): Boolean {
            return delegate == null || delegate.isDisposed
        }
    }
}
