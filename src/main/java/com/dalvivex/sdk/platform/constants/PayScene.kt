package com.dalvivex.sdk.platform.constants

/** Steps of a purchase, reported by name to the pay data report. */
enum class PayScene {
    PayQuerySkuDetails,
    CreateOrder,
    LaunchBilling,
    PayVerify,
    PayConsume
}
