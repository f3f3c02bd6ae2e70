package com.landaRen.sdk.inner.entry

import com.google.gson.annotations.SerializedName

/**
 * The device block list config: [switch] turns it on; [deviceBlackConfigs] holds the items as
 * parsed JSON (read into [BlackListItem]s when used).
 */
data class BlackDeviceEntry(
    @SerializedName("switch")
    val switch: Boolean? = null,
    @SerializedName("deviceBlackConfigs")
    val deviceBlackConfigs: List<Any>? = null
)
