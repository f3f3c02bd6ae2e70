package com.landaRen.sdk.inner

import com.landaren.combo.tracer.TraceEvent

/** The tracking event of an in-app activity page; its code is an [ActivityInnerOpenStage] ordinal. */
class WebViewActivityPageEvent(stage: Int) : TraceEvent(EVENT_NAME, stage) {
    companion object {
        const val EVENT_NAME = "webview_activity_page"
    }
}
