/*
 * Holds one process-wide SDK setup. init stores the game activity, passes it to ComboApplication
 * and keeps the result callback. callback then forwards each function result to that callback and
 * also reports it. init must run before activity is read.
 */
package com.torvinor.framework.base

import android.app.Activity
import com.torvinor.framework.ComboCallback
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.ComboDataReportUtils

class SDKConfig private constructor() {

    /**
     * The single instance lives in a nested object, and the companion's instance field exposes it.
     */
    private object SDKConfigHolder {
        private val holder = SDKConfig()
        fun getHolder() = holder
    }

    lateinit var activity: Activity
    var callback: ComboCallback? = null

    fun init(activity: Activity, comboCallback: ComboCallback) {
        this.activity = activity
        ComboApplication.setGameActivity(activity)
        this.callback = comboCallback
    }

    fun activityInit(): Boolean {
        // Reading activity before init throws, so callers can check with this first.
        return this::activity.isInitialized
    }

    fun callback(funcName: String, result: String) {

        // With no callback set, the result is still reported below.
        callback?.onResult(funcName, result)
        ComboDataReportUtils.report(
            "callback",
            funcName,
            "",
            result
        )
    }

    companion object {
        const val BASE_PRE_NAME = "combo_sdk_"
        const val CHANNEL_CONFIG_PATH = "channel_config_v1.5.json"

        const val PLAT_LOWER = "android"
        const val PLAT = "Android"

        val instance: SDKConfig = SDKConfigHolder.getHolder()
    }
}
