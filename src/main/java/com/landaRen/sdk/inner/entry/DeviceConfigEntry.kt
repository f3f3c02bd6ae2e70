/*
 * Groups device configs under a game_biz key; the configs list may be null.
 */
package com.landaRen.sdk.inner.entry

import com.google.gson.annotations.SerializedName

data class DeviceConfigEntry constructor(
    @SerializedName("game_biz")
    val gameBiz : String? = "",
    @SerializedName("configs")
    val deviceConfigList : MutableList<DeviceConfig>?,
)
