package com.dalvivex.sdk.platform.common.mvp

import rx.subscriptions.CompositeSubscription

/**
 * Presenter of a screen or plugin UI: holds its model and the requests it has running, which
 * [onDestroy] cancels.
 */
abstract class BaseInterfacePresenter<M : BaseMvpModel>(model: M) {
    @JvmField
    val mModel: M = model

    @JvmField
    val compositeSubscription = CompositeSubscription()

    /** Called once the screen is shown. */
    open fun onCreate() {
        created = true
    }

    /** Called when the screen goes away; running requests are cancelled. */
    open fun onDestroy() {
        created = false
        compositeSubscription.clear()
    }

    /** Between [onCreate] and [onDestroy]. */
    var created = false
        private set
}
