package com.torvinor.module.passport.platform.os.entities

import com.google.gson.annotations.SerializedName

/** One entry of the A/B server's answer: the scene it belongs to and its settings. */
data class ABTestEntity(
    @SerializedName("config_id") val configId: String = "",
    @SerializedName("configs") val configs: Map<String, Any?> = emptyMap(),
)
