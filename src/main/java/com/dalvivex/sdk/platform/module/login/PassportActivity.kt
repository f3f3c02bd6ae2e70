package com.dalvivex.sdk.platform.module.login

import android.content.Intent

/**
 * What a passport page hands back to the login screen it returns to (e.g. the "username" to
 * fill in after reactivation).
 */
object PassportActivity {
    @JvmStatic
    var backIntent: Intent? = null
}
