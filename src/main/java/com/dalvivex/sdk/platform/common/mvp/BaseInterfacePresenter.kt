package com.dalvivex.sdk.platform.common.mvp

import com.landaren.combo.plugin.ui.IComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import rx.subscriptions.CompositeSubscription

/**
 * Presenter of a screen or plugin UI (its [IUILifecycle]): holds its model and the requests it has running, which
 * [onDestroy] cancels.
 */
abstract class BaseInterfacePresenter<M : BaseMvpModel>(model: M) : IUILifecycle {
    @JvmField
    val mModel: M = model

    @JvmField
    val compositeSubscription = CompositeSubscription()

    /** Called once the screen is shown. */
    override fun onCreate() {
        created = true
    }

    /** Called when the screen goes away; running requests are cancelled. */
    override fun onDestroy() {
        created = false
        compositeSubscription.clear()
    }

    /** The screen event that draws this presenter's UI; a shared fallback presenter has none. */
    protected var view: IComboUIEvent? = null
        private set

    fun setView(view: IComboUIEvent?) {
        this.view = view
    }

    /** Between [onCreate] and [onDestroy]. */
    var created = false
        private set
}
