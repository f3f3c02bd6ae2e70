package com.landaren.platform.account.oversea.sdk.internal.report.data.entity

import com.google.gson.annotations.SerializedName

/** The device part of an uploaded report event; the device id is filled in at upload time. */
data class ReportDeviceInfo(
    @SerializedName("device_id") var deviceId: String?,
    @SerializedName("device_fp") val deviceFp: String?,
    @SerializedName("device_model") val deviceModel: String?,
    @SerializedName("os_version") val osVersion: String?,
)

/** What one report event says: its name, when, where from and its own fields. */
data class ReportUploadContent(
    @SerializedName("event_name") val eventName: String,
    @SerializedName("event_time") val eventTime: Long,
    @SerializedName("app_id") val appId: String?,
    @SerializedName("app_version") val appVersion: String?,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("device_info") val deviceInfo: ReportDeviceInfo?,
    @SerializedName("params") val params: Map<String, String>,
)

/** One report event as the data-upload server takes it (an element of the uploaded JSON array). */
data class ReportRemoteEntity(
    @SerializedName("application_id") val applicationId: Int,
    @SerializedName("upload_content") val uploadContent: ReportUploadContent?,
)
