package com.dalvivex.sdk.platform.constants

/** Pay platforms that the order server knows, with the name sent as `pay_plat`. */
enum class PayPlat(val displayName: String) {
    GooglePlay("googleplay")
}
