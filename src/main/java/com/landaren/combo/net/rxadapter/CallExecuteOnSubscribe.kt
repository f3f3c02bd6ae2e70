package com.landaren.combo.net.rxadapter

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.ICall
import com.landaren.combo.net.NetResponse
import rx.Observable
import rx.Subscriber
import rx.exceptions.Exceptions
import rx.subscriptions.Subscriptions

/**
 * Runs a fresh copy of [call] for each subscription (so retries send the request again) and emits
 * its reply; unsubscribing cancels the request.
 */
class CallExecuteOnSubscribe<T>(private val call: ICall<T>) :
    Observable.OnSubscribe<NetResponse<BaseResponse<T>>> {

    override fun call(subscriber: Subscriber<in NetResponse<BaseResponse<T>>>) {
        val running = call.copy()
        subscriber.add(Subscriptions.create { running.cancel() })
        val response = try {
            running.execute()
        } catch (t: Throwable) {
            Exceptions.throwIfFatal(t)
            if (!subscriber.isUnsubscribed) subscriber.onError(t)
            return
        }
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(response)
            subscriber.onCompleted()
        }
    }
}
