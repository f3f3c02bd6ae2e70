package com.torvinor.module.notice.entity

import com.google.gson.annotations.SerializedName

/**
 * One announcement as the notice page pushes it. It shows a red point while [remind] is 1 and the
 * player has not yet read its [remindVersion]; [levelLimit] is the lowest role level that sees it.
 */
data class AnnEntity(
    @SerializedName("ann_id") val annId: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("remind") val remind: Int = 0,
    @SerializedName("remind_version") val remindVersion: Int = 0,
    @SerializedName("level_limit") val levelLimit: Int = 0
)
