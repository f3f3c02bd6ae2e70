package com.landaren.combo.info

/**
 * The environment the SDK talks to: its number and the app's id and key there.
 */
data class EnvInfo(val env: Int, val appId: Int, val appKey: String)
