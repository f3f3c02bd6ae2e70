/*
 * Asks the store to show its messages and passes on the result. The shown code emits no error,
 * only one result and then completion, and replays both to late subscribers.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import rx.Observable
import rx.subjects.ReplaySubject

/** Shows the store's transactional in-app messages (e.g. a declined payment); the result comes on [result]. */
class GoogleShowInAppMessage {

    private val subject = ReplaySubject.create<InAppMessageResult>()

    val result: Observable<InAppMessageResult> get() = subject

    fun showInAppMessages(activity: Activity, client: BillingClient) {
        // Only the transactional category is requested, so no other kind of in-app message is
        // shown.
        val params = InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
            .build()
        client.showInAppMessages(activity, params) {
            subject.onNext(it)
            subject.onCompleted()
        }
    }
}
