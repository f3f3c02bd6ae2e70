package com.torvinor.module.passport.platform.os.abtest

import com.torvinor.openapi.ComboApplication
import com.landaren.platform.utilities.PreferenceUtils

/**
 * One A/B result kept in preferences under [spKey] as "sceneId" and "configValue", so that the
 * last result applies before the server answers again.
 */
interface IABTestConfigEntity {
    val sceneId: String
    val spKey: String
    val configValue: String

    fun saveToLocal() {
        val context = ComboApplication.getContext() ?: return
        PreferenceUtils.saveString(context, SP_NAME, "${spKey}_scene", sceneId)
        PreferenceUtils.saveString(context, SP_NAME, "${spKey}_value", configValue)
    }

    companion object {
        private const val SP_NAME = "passport_os_ab_sp"

        /** (sceneId, configValue) stored under the key, or null when nothing is stored. */
        fun loadFromLocal(spKey: String): Pair<String, String>? {
            val context = ComboApplication.getContext() ?: return null
            val scene = PreferenceUtils.getString(context, SP_NAME, "${spKey}_scene")
            val value = PreferenceUtils.getString(context, SP_NAME, "${spKey}_value")
            if (scene.isNullOrEmpty() || value == null) return null
            return scene to value
        }
    }
}
