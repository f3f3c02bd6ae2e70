package com.landaren.combo.ad.consent

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.trace.H5LogProxy

/** Logs of the cookie-consent flow: errors also go to the H5 log upload. */
internal object ConsentDataReporter {
    private const val MODULE = "ad_consent"

    fun logI(message: String) {
        ComboLog.i("[$MODULE] $message")
    }

    fun h5logReport(message: String) {
        ComboLog.w("[$MODULE] $message")
        H5LogProxy.recordEvent(mapOf("module" to MODULE, "event_name" to "consent_error", "param" to message))
    }

    /** The user's choice, as it was saved. */
    fun reportChoice(source: String, analytics: Boolean, ad: Boolean) {
        logI("$source: analytics=$analytics ad=$ad")
        H5LogProxy.recordEvent(mapOf(
            "module" to MODULE,
            "event_name" to "consent_choice",
            "param" to mapOf("source" to source, "analytics" to analytics, "ad" to ad),
        ))
    }
}
