/*
 * Drives the device alert screen by turning a ListDevicesEntity into the JSON string shown as the
 * device list and by handling the screen's button actions. entity must be set before
 * DeviceRemindComboUIEvent.prepareUI calls getDeviceList. pluginNotRemind replaces entity from the
 * pending bundle and acknowledges it through the model. The actions close or switch screens
 * through ReplaceableUIManager, hand the current account to LoginManager.afterLogin or route back,
 * and all of them except back report to MDKOSTracker.
 */
package com.dalvivex.sdk.platform.pluginui.deviceremind

import android.os.Bundle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.ListDevicesEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.dalvivex.sdk.platform.pluginui.bindemail.BindEmailComboUIEvent
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import rx.Subscriber

class DeviceRemindPluginPresenter :
    BasePluginPresenter<DeviceRemindPluginPresenter, DeviceRemindPluginModel>(
        "Login.OverseaDeviceAlert",
        DeviceRemindPluginModel()
    ) {

    var entity: ListDevicesEntity? = null

    fun ackNewerDevices(entity: ListDevicesEntity) {
        // Every callback is empty, so both the result and any error of the acknowledgement are
        // ignored.
        val sub = object : Subscriber<Any>() {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable?) {
            }

            override fun onNext(t: Any?) {
            }
        }
        val subscription =
            mModel.ackNewerDevices(
                entity.latestId,
                SdkConfig.getInstance().currentAccountEntity?.token,
                SdkConfig.getInstance().currentAccountEntity?.uid
            )
                .subscribe(sub)
        // The subscription is kept with the presenter's other subscriptions in
        // compositeSubscription.
        compositeSubscription.add(subscription)
    }

    /**
     * Produces {"text": ..., "items": [{"item_data": "..."}]}, where each item_data is a JSON
     * object serialized to a string rather than nested. A null entity or device list yields an
     * empty items array.
     */
    fun getDeviceList(): String {
        val data = JsonObject()
        data.addProperty("text", OSTools.getString("other_device_login_device_info"))
        val items = JsonArray()
        entity?.devices?.forEach {
            val item = JsonObject()
            val itemData = JsonObject()
            // A device without a model still adds an item, but its item_data is "{}".
            if (!it.deviceModel.isNullOrEmpty()) {
                itemData.addProperty("name", it.deviceModel)
                itemData.addProperty("time", transformTime(it.createdTime))
            }
            item.addProperty("item_data", itemData.toString())
            items.add(item)
        }
        data.add("items", items)
        return data.toString()
    }

    fun transformTime(createdTime: Long): String {
        // createdTime is in seconds and diff comes out in seconds. For example, a device created
        // 7,200 s ago gives 7200, which falls in the hour branch and shows 2.
        val diff = (System.currentTimeMillis() - createdTime * 1000) / 1000
        val minute = 60
        val hour = 60 * minute
        val day = 24 * hour
        // A month is counted as 30 days.
        val month = 30 * day
        return if (diff < minute) {
            // Anything under a minute, including a creation time in the future, shows as 1 minute.
            StringUtils.safeFormat(OSTools.getString("other_device_login_minute_number"), 1L)
        } else if (diff < hour) {
            // Integer division truncates, so 119 s shows as 1 minute.
            StringUtils.safeFormat(
                OSTools.getString("other_device_login_minute_number"),
                diff / minute
            )
        } else if (diff < day) {
            StringUtils.safeFormat(OSTools.getString("other_device_login_hour_number"), diff / hour)
        } else if (diff < month) {
            StringUtils.safeFormat(OSTools.getString("other_device_login_day_number"), diff / day)
        } else {
            StringUtils.safeFormat(
                OSTools.getString("other_device_login_month_number"),
                diff / month
            )
        }
    }

    fun pluginNotRemind() {
        // This overwrites any entity set earlier. The !! below is needed because a mutable
        // property cannot be smart-cast after the null check.
        entity = DeviceRemindComboUIEvent.pendingBundle?.getParcelable("device_remind_data")
        if (entity != null)
            ackNewerDevices(entity!!)

        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
        LoginManager.getInstance().afterLogin(
            false,
            false,
            false,
            false,
            SdkConfig.getInstance().currentAccountEntity, null, interfaceId, null
        )

        MDKOSTracker.trackForeignDevice(1, 5)
    }

    fun pluginBindEmail() {
        val bundle = Bundle()
        bundle.putString(
            "model",
            "com.dalvivex.sdk.platform.module.bind.BindEmailActivity"
        )
        bundle.putInt(
            "bind_email_source",
            1
        )
        // The bundle is stored before showUI, so it is in place when the bind email screen is
        // shown.
        BindEmailComboUIEvent.pendingBundle = bundle

        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
        // Both the loading screen and this alert are closed before the bind email screen is shown.
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaBindEmail").showUI()
        MDKOSTracker.trackForeignDevice(1, 2)

        MDKOSTracker.trackBind(3, 8)
    }

    fun pluginOnBack() {
        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
        MDKOSRouter.backFromDeviceRemind()
    }

    /**
     * Unlike pluginNotRemind, this does not acknowledge the devices or close the loading screen.
     */
    fun pluginOnClose() {
        LoginManager.getInstance().afterLogin(
            false,
            false,
            false,
            false,
            SdkConfig.getInstance().currentAccountEntity, null, interfaceId, null
        )

        MDKOSTracker.trackForeignDevice(1, 3)
    }
}
