/*
 * Binds the "Login.SocialLogin" UI event to a SocialLoginPresenter. The presenter is built lazily
 * on first access and reused by that instance, unless the shared m__m director redirects index 0,
 * in which case its result is returned and the lazy presenter is never created.
 */
package com.dalvivex.sdk.platform.coordinator

import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.login.SocialLoginPresenter

abstract class SocialLoginComboUIEvent :
    AbstractComboUIEvent<SocialLoginPresenter>("Login.SocialLogin") {

    private val lifecyclePresenterDelegate: SocialLoginPresenter by lazy { SocialLoginPresenter() }

    override val lifecyclePresenter: SocialLoginPresenter
        get() {
            val runtimeDirector = m__m
            return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as SocialLoginPresenter
            } else lifecyclePresenterDelegate
        }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
