package com.landaRen.sdk.inner.api

/** One rule of the in-app link decision: fetches its config and judges an access. */
interface IInnerLinkConfigController {
    fun request()

    /** True when this rule lets the page open inside the app. */
    fun access(accessInfo: AccessInfo): Boolean
}
