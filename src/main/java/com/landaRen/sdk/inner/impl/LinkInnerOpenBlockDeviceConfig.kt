/*
 * Fetches a device blacklist from the server and uses the locally stored copy to decide whether
 * inner-open links may be used on this device. doRequest sends the client type and passes the
 * response back as JSON, or null when it fails. access blocks only when the stored config parses,
 * its switch is true, its list is non-empty, and an item matches the model and OS version in
 * accessInfo; every other path allows access.
 */
package com.landaRen.sdk.inner.impl

import com.torvinor.framework.utils.ComboLog
import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.entry.BlackDeviceEntry
import com.landaRen.sdk.inner.entry.BlackListItem
import com.landaRen.sdk.inner.impl.abtract.AbstractInnerLinkOpenConfig
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.utilities.JsonHelper

/**
 * 黑名单接口
 */
class LinkInnerOpenBlockDeviceConfig(configName: String, configApi: IConfigInnerInterface) :
    AbstractInnerLinkOpenConfig(configName, configApi) {

    override fun doRequest(result: (String?) -> Unit) {
        try {
            // 游戏类型，28 和 27 按 2 请求
            val clientType =
                if (SDKInfo.clientType == 28 || SDKInfo.clientType == 27)
                    // For example clientType 27 or 28 is sent as 2, and any other value is sent
                    // unchanged.
                    2
                else SDKInfo.clientType

            ComboNetClient.default_()
                .requestWithUrlId("h5InnerOpenBlackDeviceConfig")
                .withClientConfig(doRequestClientConfig())
                .withRequestConfig(doRequestRequestConfig(clientType))
                .enqueue(object : ComboResponseCallback<BlackDeviceEntry>() {
                    override fun onSuccess(response: BlackDeviceEntry?) {
                        ComboLog.i("InnerOpen requestBlockList onSuccess $response")
                        // A null response gives null to the callback rather than a serialized
                        // empty object.
                        result(response?.run {
                            JsonHelper.toJSONString(response)
                        })
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        result(null)
                    }
                })
        } catch (e: Exception) {
            result(null)
        }
    }

    override fun access(accessInfo: AccessInfo): Boolean {
        // 返回false表示被拦截，返回true表示有权限，accessInfo 用于匹配黑名单

        val config = getConfigFromLocal()
        ComboLog.v("InnerOpen LinkInnerOpenBlockDeviceConfig access config=$config")

        // No stored blacklist means nothing is blocked.
        if (config.isEmpty()) {
            return true
        }

        val entry = JsonHelper.fromJSON<BlackDeviceEntry>(config, BlackDeviceEntry::class.java)
        if (entry != null) {
            // A switch that is null or false both count as off.
            if (entry.switch != true) {
                return true
            }

            if (!(entry.deviceBlackConfigs.isNullOrEmpty())) {
                // 有效的黑名单
                val configs = JsonHelper.toList(
                    entry.deviceBlackConfigs, BlackListItem::class.java
                )

                if (configs.isNotEmpty()) {
                    // Being on the blacklist means no access, hence the negation.
                    return !isInBlacklist(configs, accessInfo)
                }
                return true
            }
            return true
        }
        return true

    }


    private fun isInBlacklist(
        blackConfigs: List<BlackListItem>, accessInfo: AccessInfo
    ): Boolean {

        // An item matches when each of device and osVersion equals the accessInfo value or is "*".
        // For example, an item with device "*" and osVersion "12" blocks every model on
        // systemVersion "12", and "*"/"*" blocks all devices. The first match is enough.
        val result = blackConfigs.firstOrNull { item ->
            (item.device == accessInfo.deviceModel && item.osVersion == accessInfo.systemVersion) || (item.osVersion == "*" && item.device == accessInfo.deviceModel) || (item.osVersion == accessInfo.systemVersion && item.device == "*") || (item.osVersion == "*" && item.device == "*")
        } != null

        ComboLog.v("InnerOpen LinkInnerOpenBlockDeviceConfig isInBlacklist result=$result")

        return result
    }

}
