package com.landaren.combo.info

/**
 * The real device behind a third-party cloud-game session: its device id, OS type and
 * advertising id, as the cloud platform reports them.
 */
class ThirdPartyCloudGameDeviceInfo(
    val did: String? = null,
    val osType: String? = null,
    val oaid: String? = null
)

/** The OS types a third-party cloud platform reports for its player devices. */
enum class ThirdPartyCloudClientType(val typeStr: String) {
    DOUYIN_ANDROID("android"),
    DOUYIN_IOS("ios"),
    DOUYIN_UNKNOWN("unknown")
}
