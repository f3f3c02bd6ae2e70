package com.landaren.platform.account.oversea.sdk.featureswitch.data.entity

import com.google.gson.annotations.SerializedName

/** The switches the SDK reads; a missing switch is null (off). */
data class SwitchStatusMap(
    @SerializedName("ui_v2") val uiV2: Boolean? = null,
)

/** Reply data of getSwitchStatus. */
data class FeatureSwitchEntity(
    @SerializedName("switchStatusMap") val switchStatusMap: SwitchStatusMap? = null,
)
