package com.landaren.combo.net.rxadapter

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import rx.Observable
import rx.Subscriber

/** Unwraps the envelope: its data when the retcode is 0, otherwise an [APIException]. */
class FlatObservable1<T>(private val entity: BaseResponse<T>) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        if (entity.isSuccess) {
            subscriber.onNext(entity.data)
            subscriber.onCompleted()
        } else {
            subscriber.onError(APIException(entity.retCode, entity.message()))
        }
    }
}
