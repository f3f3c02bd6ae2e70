package com.landaRen.sdk.inner.api

/** Told by a config when a fetched config should be passed on. */
interface IConfigInnerInterface {
    fun notifyRequestResult(configName: String, config: String)
}
