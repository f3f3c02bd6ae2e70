package com.landaRen.sdk.inner.entry

import com.google.gson.annotations.SerializedName

/** One blocked device: model and OS version, either of which may be "*" for any. */
data class BlackListItem(
    @SerializedName("device")
    val device: String? = null,
    @SerializedName("osVersion")
    val osVersion: String? = null
)
