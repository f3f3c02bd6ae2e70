package com.torvinor.module.ua

import android.content.Context
import com.landaren.combo.interf.IUAModule.IUACallback
import com.torvinor.openapi.ComboApplication

/**
 * Guards the v2 agreement flow: a run that starts v2 leaves a flag on the device until the flow
 * ends (skipped, accepted or refused). A flag left by an unfinished run (the game died or hung in
 * it) sends the next run to the v1 flow once.
 */
internal object ExternalUaV2Manager {
    private const val SP_NAME = "combo_user_agreement"
    private const val KEY_PENDING = "external_ua_v2_pending"

    /** True when the previous v2 run did not finish (the flag is then cleared); otherwise sets it. */
    fun checkAndSetFlag(): Boolean {
        val prefs = ComboApplication.getContext()?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE) ?: return false
        val pending = prefs.getBoolean(KEY_PENDING, false)
        prefs.edit().putBoolean(KEY_PENDING, !pending).apply()
        return pending
    }

    private fun clearFlag() {
        ComboApplication.getContext()?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(KEY_PENDING, false)?.apply()
    }

    /** Passes everything on to [callback] and clears the flag once the flow has ended. */
    fun wrapCallback(callback: IUACallback): IUACallback = object : IUAResultCallback {
        override fun onShown() = callback.onShown()

        override fun onSkip(message: String?) {
            clearFlag()
            callback.onSkip(message)
        }

        override fun onAccept() {
            clearFlag()
            (callback as? IUAResultCallback)?.onAccept()
        }

        override fun onRefuse() {
            clearFlag()
            (callback as? IUAResultCallback)?.onRefuse()
        }
    }
}
