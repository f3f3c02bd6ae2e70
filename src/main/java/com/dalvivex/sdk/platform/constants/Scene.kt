package com.dalvivex.sdk.platform.constants

/** Which flow finishes an order: a purchase just made, or the retry of an unfinished one. */
enum class Scene {
    Pay,
    PayRetry
}
