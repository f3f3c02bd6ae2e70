package com.landaren.combo.net.rxadapter

import com.landaren.combo.net.NetResponse
import rx.Observable
import rx.Subscriber

/**
 * Emits every reply, whatever its status, wrapped in a [Result] (the caller reads headers and
 * status); transport errors stay errors so that they can be retried.
 */
class ResultOnSubscribe<T>(private val upstream: Observable.OnSubscribe<NetResponse<T>>) :
    Observable.OnSubscribe<Result<T>> {

    override fun call(subscriber: Subscriber<in Result<T>>) {
        upstream.call(object : Subscriber<NetResponse<T>>(subscriber) {
            override fun onNext(response: NetResponse<T>) = subscriber.onNext(Result(response))

            override fun onCompleted() = subscriber.onCompleted()

            override fun onError(e: Throwable) = subscriber.onError(e)
        })
    }
}
