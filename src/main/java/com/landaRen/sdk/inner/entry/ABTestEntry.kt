package com.landaRen.sdk.inner.entry

import com.google.gson.annotations.SerializedName

/** One experiment of the A/B service's answer; the in-app link scene reads its switch ("1" = on). */
data class ABTestEntry(
    @SerializedName("config_id")
    val configId: String? = null,
    @SerializedName("configs")
    val configs: Configs? = null
) {
    data class Configs(
        @SerializedName("switch")
        val switch: String? = null
    )
}
