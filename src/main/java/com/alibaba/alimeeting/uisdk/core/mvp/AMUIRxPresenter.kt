/*
 * Keeps a weakly held view and one CompositeDisposable for a presenter; attachView sets the view,
 * and onDestroy clears it and disposes every subscription added through addDisposable.
 */
package com.alibaba.alimeeting.uisdk.core.mvp

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

open class AMUIRxPresenter<V> {
    var weakView: WeakReference<V>? = null

    private val disposables = CompositeDisposable()

    open fun attachView(v: V) {
        weakView = WeakReference(v)
    }

    open fun onDestroy() {
        weakView = null
        // A disposed CompositeDisposable disposes anything added later at once, so subscriptions
        // added after onDestroy never stay active.
        disposables.dispose()
    }

    fun addDisposable(disposable: Disposable?) {
        if (disposable != null) {
            disposables.add(disposable)
        }
    }

    fun removeDisposable(disposable: Disposable?) {
        if (disposable != null) {
            disposables.remove(disposable)
        }
    }

    fun getView(): V? {
        return weakView?.get()
    }
}
