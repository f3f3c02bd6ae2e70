package com.landaren.platform.account.oversea.sdk.internal.shared.extensions

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

private val mainScheduler: Scheduler by lazy {
    val handler = Handler(Looper.getMainLooper())
    Schedulers.from { handler.post(it) }
}

/** Runs the request on the I/O pool and delivers the result on the main thread. */
fun <T> Observable<T>.dispatchDefault(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(mainScheduler)

/** subscribe with a value handler and an error handler. */
fun <T> Observable<T>.subscribeNext(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribe({ onNext(it) }, { onError(it) })
