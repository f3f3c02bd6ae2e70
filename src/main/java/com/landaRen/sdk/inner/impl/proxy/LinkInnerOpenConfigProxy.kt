package com.landaRen.sdk.inner.impl.proxy

import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.api.IInnerLinkConfigController
import com.landaRen.sdk.inner.impl.LinkInnerOpenABTestConfig
import com.landaRen.sdk.inner.impl.LinkInnerOpenBlockDeviceConfig
import com.landaRen.sdk.inner.impl.LinkInnerOpenMemoryConfig
import com.landaRen.sdk.webview.common.utils.LogUtils
import com.torvinor.support.basewebview.h5log.WebviewH5Log

/**
 * The in-app link rules, by name: the device block list and the memory thresholds decide
 * [access] together; the A/B experiment is asked on its own through [accessOne].
 */
class LinkInnerOpenConfigProxy : IConfigInnerInterface {
    companion object {
        const val BLOCK_DEVICE = "block_device"
        const val MEMORY = "memory"
        const val AB_TEST = "ab_test"
    }

    private val configs: Map<String, IInnerLinkConfigController> = linkedMapOf(
        BLOCK_DEVICE to LinkInnerOpenBlockDeviceConfig(BLOCK_DEVICE, this),
        MEMORY to LinkInnerOpenMemoryConfig(MEMORY, this),
        AB_TEST to LinkInnerOpenABTestConfig(AB_TEST, this)
    )

    /** Fetches every rule's config. */
    fun request() {
        configs.values.forEach { it.request() }
    }

    /** True only when the block list and the memory rule both allow the page. */
    fun access(info: AccessInfo): Boolean =
        configs.filterKeys { it != AB_TEST }.values.all { it.access(info) }

    /** The decision of the rule named [name] alone; an unknown name gives false. */
    fun accessOne(name: String, info: AccessInfo): Boolean = configs[name]?.access(info) ?: false

    /** A rule's new config is logged and sent to the H5 log stream. */
    override fun notifyRequestResult(configName: String, config: String) {
        LogUtils.d("InnerOpen config $configName updated: $config")
        WebviewH5Log.h5Report(
            "webview_inner_open_config_update",
            "",
            mapOf("config_name" to configName, "config" to config)
        )
    }
}
