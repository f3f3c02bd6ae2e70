/*
 * Adapts a stream of replies into a stream of bodies: a 2xx reply passes its body on, and any
 * other status ends the stream with HttpException. The terminated flag then drops the upstream's
 * own later completion or error, so the subscriber is not ended twice.
 */
package com.landaren.combo.net.rxadapter

import com.landaren.combo.net.NetResponse
import rx.Observable
import rx.Subscriber

/** Emits the parsed body of a 2xx reply; any other status becomes an [HttpException]. */
class BodyOnSubscribe<T>(private val upstream: Observable.OnSubscribe<NetResponse<T>>) :
    Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        // Passing subscriber to this constructor shares its subscription list, so unsubscribing
        // downstream also unsubscribes upstream.
        upstream.call(object : Subscriber<NetResponse<T>>(subscriber) {
            private var terminated = false

            override fun onNext(response: NetResponse<T>) {
                if (response.isSuccessful()) {
                    // A 2xx reply with an empty body emits null here.
                    @Suppress("UNCHECKED_CAST")
                    subscriber.onNext(response.body as T)
                } else {
                    terminated = true
                    subscriber.onError(HttpException(response))
                }
            }

            override fun onCompleted() {
                if (!terminated) subscriber.onCompleted()
            }

            override fun onError(e: Throwable) {
                if (!terminated) subscriber.onError(e)
            }
        })
    }
}
