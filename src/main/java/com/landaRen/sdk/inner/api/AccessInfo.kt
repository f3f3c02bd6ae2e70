package com.landaRen.sdk.inner.api

/** What an in-app link decision is made on: the activity page and the device. */
data class AccessInfo(
    val activityId: String,
    val deviceModel: String,
    val systemVersion: String
)
