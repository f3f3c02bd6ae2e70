package com.dalvivex.sdk.platform.common.mvp

/** Presenter of a screen hosted by SdkActivity; it knows its screen as [mActivity]. */
abstract class BaseMvpPresenter<A : BaseMvpActivity<*>, M : BaseMvpModel>(activity: A, model: M) :
    BaseInterfacePresenter<M>(model) {
    @JvmField
    val mActivity: A = activity
}
