/*
 * Forwards the Firebase app instance id to the attribution module once attribution has
 * initialised. reportFirebaseInstanceId fetches the id off the main thread under a five-second
 * limit, then hands it to the success or failure handler on the main thread. Both handlers record
 * a tracking event, and only the success handler stores the id.
 */
package com.dalvivex.sdk.platform.module.firebase

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.framework.ComboInternal
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.trace.MDKOSTracker

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object FirebaseHelper {

    /**
     * Seconds; passed as the fetch call's own argument and also used as the Rx timeout.
     */
    const val TIMEOUT = 5L

    fun listenAttributionInit() {
        ComboInternal.attributionInternal()?.setOnAttributionInit {
            reportFirebaseInstanceId()
        }
    }

    internal fun reportFirebaseInstanceId() {
        val needUploadInstanceId = SdkConfig.getInstance().initConfig.fetchFirebaseInstanceId
        ComboLog.i("firebase needUploadInstanceId: $needUploadInstanceId")
        // When the init config flag is false the method returns here, so nothing is fetched or
        // tracked.
        if (!needUploadInstanceId) return

        Observable.fromCallable {
            ComboLog.i("getFirebaseInstanceId invoke")
            ComboInternal.adReportInternal()?.getFirebaseAppInstanceId(TIMEOUT)
        }
            .timeout(TIMEOUT, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe({
                // A null result, including when adReportInternal() is absent, takes the failure
                // path just like an empty string.
                if (it.isNullOrEmpty()) {
                    onFirebaseInstanceIdFetchFail(
                        IllegalStateException("firebaseInstanceId is empty")
                    )
                } else {
                    onFirebaseInstanceIdFetchSuccess(it)
                }
            }, {
                onFirebaseInstanceIdFetchFail(it)
            })
    }

    private fun onFirebaseInstanceIdFetchSuccess(firebaseInstanceId: String) {
        ComboLog.i("firebaseInstanceId: $firebaseInstanceId")
        ComboInternal.attributionInternal()
            ?.updateProviderValue("combo-firebase-instance-id", firebaseInstanceId)

        MDKOSTracker.trackFirebase(
            3,
            hashMapOf("result" to "success")
        )
    }

    private fun onFirebaseInstanceIdFetchFail(throwable: Throwable) {
        ComboLog.e("fetchFirebaseInstanceId error: $throwable")
        MDKOSTracker.trackFirebase(
            3,
            hashMapOf("result" to "fail")
        )

    }
}
