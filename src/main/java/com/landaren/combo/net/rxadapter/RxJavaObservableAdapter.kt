/*
 * Wraps an ICall in RxJava 1 Observables and shapes the stream for UI callers. adapt and
 * adaptResult build a source with Observable.create and pass it through one of two shared
 * transformers. Each transformer moves the subscription to the IO scheduler, delivers on the
 * Android main thread, applies a 20-second timeout and a RetryWithDelay retry, and then turns each
 * emission into a value or an error. adaptWithBaseResponse skips the transformers, so its stream
 * runs on the subscribing thread with no timeout or retry.
 */
package com.landaren.combo.net.rxadapter

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.ICall
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object RxJavaObservableAdapter {

    /**
     * Measured in seconds; both transformers convert it to a long before passing it to timeout.
     */
    const val TIME_OUT = 20
    /**
     * One instance typed with Any serves every T. The casts in compose and composeResult are
     * unchecked, and they work because type arguments are erased at runtime.
     */
    private val transformer: SimpleTransformer<Any> = SimpleTransformer()
    private val resultTransformer: ResultTransformer<Any> = ResultTransformer()

    fun <R> adapt(call: ICall<R>): Observable<R> {
        return compose(
            Observable.create(BodyOnSubscribe(CallExecuteOnSubscribe(call)))
        )
    }

    /**
     * Returns the BaseResponse stream without compose, so callers choose their own schedulers and
     * error handling.
     */
    fun <R> adaptWithBaseResponse(call: ICall<R>): Observable<BaseResponse<R>> {
        return Observable.create(BodyOnSubscribe(CallExecuteOnSubscribe(call)))
    }

    fun <R> adaptResult(call: ICall<R>): Observable<Result<BaseResponse<R>>> {
        return composeResult(
            Observable.create<Result<BaseResponse<R>>>(ResultOnSubscribe(CallExecuteOnSubscribe(call)))
        )
    }

    fun <T> compose(requestObservable: Observable<BaseResponse<T>>): Observable<T> {
        return requestObservable
                .compose(transformer as Observable.Transformer<BaseResponse<T>, T>)
    }

    fun <T> composeResult(requestObservable: Observable<Result<BaseResponse<T>>>): Observable<Result<BaseResponse<T>>> {
        return requestObservable
                .compose(resultTransformer as Observable.Transformer<Result<BaseResponse<T>>, Result<BaseResponse<T>>>)
    }


    private class SimpleTransformer<T> : Observable.Transformer<BaseResponse<T>, T> {
        override fun call(observable: Observable<BaseResponse<T>>): Observable<T> {
            // Order matters here: retryWhen resubscribes to everything above it, so a timeout or
            // an upstream failure can be retried, while errors raised later in flatMap are not.
            return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .timeout(TIME_OUT.toLong(), TimeUnit.SECONDS)
                .retryWhen(RetryWithDelay())
                .flatMap(object : Func1<BaseResponse<T>, Observable<T>> {
                    override fun call(response: BaseResponse<T>): Observable<T> {
                        return flatObservable(response)
                    }
                })
        }


        /**
         * FlatObservable1 decides what each BaseResponse becomes downstream.
         */
        private fun flatObservable(entity: BaseResponse<T>): Observable<T> {
            return Observable.create(FlatObservable1(entity))
        }
    }


    private class ResultTransformer<T> : Observable.Transformer<Result<BaseResponse<T>>, Result<BaseResponse<T>>> {
        override fun call(observable: Observable<Result<BaseResponse<T>>>): Observable<Result<BaseResponse<T>>> {
            return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .timeout(TIME_OUT.toLong(), TimeUnit.SECONDS)
                .retryWhen(RetryWithDelay())
                .flatMap(object : Func1<Result<BaseResponse<T>>, Observable<Result<BaseResponse<T>>>> {

                    override fun call(result: Result<BaseResponse<T>>): Observable<Result<BaseResponse<T>>> {
                        return flatObservable(result)
                    }

                })
        }


        private fun flatObservable(entity: Result<BaseResponse<T>>): Observable<Result<BaseResponse<T>>> {
            return Observable.create<Result<BaseResponse<T>>> { subscriber ->
                    // Only a successful raw HTTP response is passed on
                    val response = entity.response().rawResponse
                    // A missing raw response is treated the same as an unsuccessful one.
                    if (response != null && response.isSuccessful) {
                        subscriber.onNext(entity)
                        subscriber.onCompleted()
                    } else {
                        subscriber.onError(HttpException(entity.response()))
                    }
                }
        }
    }

}
