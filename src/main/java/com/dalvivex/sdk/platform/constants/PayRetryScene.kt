package com.dalvivex.sdk.platform.constants

/** Steps of the retry of unfinished purchases, reported by name to the pay data report. */
enum class PayRetryScene {
    PayRetryStart,
    PayRetryQuerySkuDetails,
    Reissue,
    PayRetryVerify,
    PayRetryConsume,
    PayRetryEnd
}
