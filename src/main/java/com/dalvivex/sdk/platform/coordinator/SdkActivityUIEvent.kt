package com.dalvivex.sdk.platform.coordinator

import android.content.Intent
import android.os.Bundle
import com.dalvivex.sdk.platform.SdkActivity
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import com.torvinor.openapi.ComboApplication

/**
 * The SDK's own screen for [interfaceId]: the pseudo-activity [model] hosted by [SdkActivity],
 * opened with the [extras] set for that opening (such as the login screen's "username").
 */
class SdkActivityUIEvent(interfaceId: String, private val model: String, private val extras: () -> Bundle? = { null }) :
    BaseActivityComboUIEvent<IUILifecycle>(interfaceId) {

    override val lifecyclePresenter: IUILifecycle
        get() = IUILifecycle.NONE

    override fun show() {
        val activity = ComboApplication.getCurrentActivity() ?: return
        val intent = Intent(activity, SdkActivity::class.java)
        intent.putExtra("model", model)
        extras()?.let { intent.putExtras(it) }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(activity, intent)
    }
}
