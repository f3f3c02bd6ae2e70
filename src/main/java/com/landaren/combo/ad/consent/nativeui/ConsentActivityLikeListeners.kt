package com.landaren.combo.ad.consent.nativeui

import android.app.Activity
import com.landaren.combo.ad.consent.ConsentDataReporter
import com.landaren.combo.plugin.ui.IActivityLikeListener

/** Logs when the default privacy banner's activity opens and closes. */
class ConsentPrivacyActivityLikeListener : IActivityLikeListener {
    override fun onActivityCreated(activity: Activity) = ConsentDataReporter.logI("privacy banner opened")

    override fun onActivityDestroyed(activity: Activity) = ConsentDataReporter.logI("privacy banner closed")
}

/** Logs when the default manage-preferences activity opens and closes. */
class ConsentManagePreferencesActivityLikeListener : IActivityLikeListener {
    override fun onActivityCreated(activity: Activity) = ConsentDataReporter.logI("manage preferences opened")

    override fun onActivityDestroyed(activity: Activity) = ConsentDataReporter.logI("manage preferences closed")
}
