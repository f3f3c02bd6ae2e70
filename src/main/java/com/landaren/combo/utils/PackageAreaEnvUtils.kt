package com.landaren.combo.utils

import android.content.Context
import com.landaren.combo.config.ConfigCenter

/**
 * The environment a package starts in: the one its host settings name.
 */
object PackageAreaEnvUtils {
    @Suppress("UNUSED_PARAMETER")
    fun getDefaultConfigEnv(context: Context): Int = ConfigCenter.defaultEnv()
}
