package com.landaren.combo.net.rxadapter

import rx.Observable
import rx.functions.Func1
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * `retryWhen` policy: after a transport error, a time-out or a 5xx status, subscribes again
 * after [delayMillis], at most [maxRetries] times; other errors (4xx, malformed replies) pass on
 * at once.
 */
class RetryWithDelay(
    private val maxRetries: Int = 3,
    private val delayMillis: Long = 1000L,
) : Func1<Observable<out Throwable>, Observable<*>> {

    override fun call(errors: Observable<out Throwable>): Observable<*> {
        var retries = 0
        return errors.flatMap { error ->
            if (retries < maxRetries && isRetryable(error)) {
                retries++
                Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            } else {
                Observable.error<Long>(error)
            }
        }
    }

    private fun isRetryable(error: Throwable): Boolean = when (error) {
        is HttpException -> error.code() >= 500
        is IOException, is TimeoutException -> true
        else -> false
    }
}
