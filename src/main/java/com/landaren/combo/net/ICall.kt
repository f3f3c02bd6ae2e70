package com.landaren.combo.net

import com.landaren.combo.common.BaseResponse

/**
 * A prepared request whose reply is the `{retcode, message, data}` envelope with `data` of type
 * [T]; made by `ComboNetClient.newCall` and turned into Observables by `RxJavaObservableAdapter`.
 * Like an okhttp call it runs once; [copy] gives a fresh one for a retry.
 */
interface ICall<T> {

    /**
     * Runs the request on the calling thread; throws IOException on transport errors and
     * JsonParseException on a malformed reply.
     */
    fun execute(): NetResponse<BaseResponse<T>>

    fun cancel()

    fun copy(): ICall<T>
}
