package com.landaRen.sdk.inner

/** The tracking event of an in-app activity page; [stage] is an [ActivityInnerOpenStage] ordinal. */
data class WebViewActivityPageEvent(val stage: Int) {
    val eventName: String
        get() = EVENT_NAME

    companion object {
        const val EVENT_NAME = "webview_activity_page"
    }
}
