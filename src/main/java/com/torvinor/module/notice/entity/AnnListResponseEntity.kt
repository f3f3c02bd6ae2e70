package com.torvinor.module.notice.entity

import com.google.gson.annotations.SerializedName

/** The announcement list that the notice page pushes to the SDK. */
data class AnnListResponseEntity(
    @SerializedName("list") val list: List<AnnEntity>? = null,
    @SerializedName("total") val total: Int = 0
)
