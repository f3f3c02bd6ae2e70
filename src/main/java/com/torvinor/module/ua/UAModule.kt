package com.torvinor.module.ua

import com.landaren.combo.interf.IUAModule
import com.landaren.combo.interf.IUAModule.IUACallback

/**
 * The user-agreement module that `ComboInternal.uaInternal()` answers: the game-facing entry to
 * [UserAgreementHandler]. Each show call keeps [callback] so that the page's accept or refuse
 * reaches it (when it is an [IUAResultCallback]).
 */
object UAModule : IUAModule {
    private val handler: UserAgreementHandler
        get() = UserAgreementHandler.instance

    /** [reporter] gets (page shown and accepted, marketing box state, the version shown) on each answer. */
    override fun setDataReporter(reporter: (Boolean?, Boolean?, Any?) -> Unit) {
        UserAgreementHandler.dataReporter = reporter
    }

    fun showUserAgreement(callback: IUACallback) {
        CallbackManager.registerCallback(callback)
        handler.showUserAgreement(callback)
    }

    /** [params]: JSON `{env, language, game_biz}`. */
    fun showUserAgreementWithParams(params: String?, callback: IUACallback) {
        CallbackManager.registerCallback(callback)
        handler.showUserAgreementWithParams(params, callback)
    }

    /** As [showUserAgreementWithParams], deciding from the cache when the server is slow. */
    fun showUserAgreementWithParamsV2(params: String?, callback: IUACallback) {
        CallbackManager.registerCallback(callback)
        handler.showUserAgreementWithParamsV2(params, callback)
    }

    /** [params]: JSON `{uid, token, country_code, guest}` of the signed-in account. */
    fun showWithToken(params: String?, callback: IUACallback) {
        CallbackManager.registerCallback(callback)
        handler.showWithToken(params, callback)
    }

    /** Called with whether the user accepted, once the page has closed. */
    fun setActivityFinishListener(listener: (isAccepted: Boolean) -> Unit) {
        CallbackManager.registerActivityFinishCallback(listener)
    }

    fun hide() = handler.hide()

    fun setEnable(enable: Boolean) = handler.setEnable(enable)

    fun setEnv(env: String?) = handler.setEnv(env)

    fun setLanguage(language: String?) = handler.setLanguage(language)
}
