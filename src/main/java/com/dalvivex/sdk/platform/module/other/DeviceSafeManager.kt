/*
 * Decides whether the signed-in account should be warned about logins on other devices and, if so,
 * fetches those devices and hands them to the reminder screen. needDeviceRemind inspects the
 * current account in SdkConfig; deviceRemind posts its token and uid to the "otherDevicesList"
 * endpoint and then either routes to the device reminder with a JSON description built by
 * getDeviceList or continues login through LoginManager.afterLogin. The fetched response is kept
 * in entity, which getDeviceList reads, so it must be set before the list is built. Every method
 * first checks the redirect field m__m, and a single instance is exposed through the companion's
 * instance property, backed by a nested holder object.
 */
package com.dalvivex.sdk.platform.module.other

import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.ListDevicesEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.router.MDKOSRouter

class DeviceSafeManager {

    /**
     * Last non-null response from the device list request; stays null until a request succeeds and
     * is overwritten by each later success.
     */
    @JvmField
    var entity: ListDevicesEntity? = null

    /**
     * True only for an account with a name but with neither email nor mobile; TextUtils.isEmpty
     * treats null and empty alike. Example: name set, email null, mobile empty gives true; adding
     * any email gives false.
     */
    fun needDeviceRemind(): Boolean {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as Boolean
        } else {
            val curAccountEntity = SdkConfig.getInstance().currentAccountEntity
            return curAccountEntity != null && !TextUtils.isEmpty(SdkConfig.getInstance().currentAccountEntity.name) && TextUtils.isEmpty(SdkConfig.getInstance().currentAccountEntity.email) && TextUtils.isEmpty(SdkConfig.getInstance().currentAccountEntity.mobile)
        }
    }

    /**
     * Runs asynchronously: the outcome arrives in the callback, so this method returns before any
     * routing or login continuation happens.
     */
    fun deviceRemind(uiInterfaceId: String?) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, uiInterfaceId)
        } else {
            val curAccountEntity = SdkConfig.getInstance().currentAccountEntity
            val params = mutableMapOf<String, Any?>()
            // With no current account both values are put as null.
            params.put("game_token", curAccountEntity?.token)
            params.put("account_id", curAccountEntity?.uid)
            ComboNetClient.default().requestWithUrlId("otherDevicesList").withRequestConfig { requestConfig -> requestConfig.body(params) }.enqueue(object : ComboResponseCallback<ListDevicesEntity?>() {
                var m__m: RuntimeDirector? = null

                override fun onSuccess(response: ListDevicesEntity?) {
                    val runtimeDirector = m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, response)
                    } else if (response != null) {
                        entity = response
                        // Only a non-empty device list opens the reminder; an empty or missing
                        // list goes straight on to login, passing uiInterfaceId through.
                        if (entity!!.devices != null && entity!!.devices!!.size > 0) {
                            MDKOSRouter.gotoDeviceRemind(entity, getDeviceList())
                        } else {
                            LoginManager.getInstance().afterLogin(false, false, false, false, SdkConfig.getInstance().currentAccountEntity, null, uiInterfaceId, null)
                        }
                    }
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    val runtimeDirector = m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                        runtimeDirector.invocationDispatch(1, this, errCode, t)
                    } else {
                        ComboLog.d("listNewerDevices api error")
                        // An error does not block login: it continues with the current account,
                        // but passes null where the success path passes uiInterfaceId.
                        LoginManager.getInstance().afterLogin(false, false, false, false, SdkConfig.getInstance().currentAccountEntity, null, null, null)
                    }
                }
            })
        }
    }

    /**
     * Produces a JSON string with a text field plus an items array, where each item's item_data is
     * itself a serialized JSON string, not a nested object. Example: one device with model M
     * yields items [{"item_data":"{\"name\":\"M\",\"time\":...}"}].
     */
    private fun getDeviceList(): String {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
        } else {
            val deviceList = JsonObject()
            deviceList.addProperty("text", OSTools.getString("other_device_login_device_info"))
            val items = JsonArray()
            if (entity != null && entity!!.devices != null) {
                val devices = entity!!.devices
                val iterator = devices!!.iterator()
                while (iterator.hasNext()) {
                    val device = iterator.next()
                    val item = JsonObject()
                    val itemData = JsonObject()
                    // A device without a model still adds an item whose item_data is the empty
                    // object string "{}", so the item count matches the device count.
                    if (device.deviceModel != null && device.deviceModel!!.length != 0) {
                        itemData.addProperty("name", device.deviceModel)
                        itemData.addProperty("time", transformTime(device.createdTime))
                    }

                    item.addProperty("item_data", itemData.toString())
                    items.add(item)
                }
            }

            deviceList.add("items", items)
            deviceList.toString()
        }
    }

    /**
     * Treats createdTime as seconds since the epoch and expresses the gap to now in one unit of
     * minutes, hours, days or 30-day months, dividing with truncation.
     */
    private fun transformTime(createdTime: Long): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            return runtimeDirector.invocationDispatch(3, this, createdTime) as String
        } else {
            val timeText: String
            // Example: a createdTime 1000 seconds ago gives 1000, under 3600, so 1000/60 = 16
            // minutes; 90000 seconds gives 90000/86400 = 1 day. A createdTime in the future makes
            // the gap negative, which the clamp also raises to 60.
            var elapsedSeconds = (System.currentTimeMillis() - createdTime * 1000L) / 1000L
            if (elapsedSeconds < 60L) {
                elapsedSeconds = 60L
            }
            /*
             * 当前时间与 createdTime（秒）的时间差，不足1分钟按1分钟计
             * 小于1小时显示分钟，小于1天显示小时，小于30天显示天数，否则按30天为一月显示月数
            */
            if (elapsedSeconds.compareTo(3600L) < 0) {
                timeText = StringUtils.safeFormat(OSTools.getString("other_device_login_minute_number"), elapsedSeconds / 60L)
            } else if (elapsedSeconds.compareTo(86400L) < 0) {
                timeText = StringUtils.safeFormat(OSTools.getString("other_device_login_hour_number"), elapsedSeconds / 3600L)
            } else if (elapsedSeconds.compareTo(2592000L) < 0) {
                timeText = StringUtils.safeFormat(OSTools.getString("other_device_login_day_number"), elapsedSeconds / 86400L)
            } else {
                timeText = StringUtils.safeFormat(OSTools.getString("other_device_login_month_number"), elapsedSeconds / 2592000L)
            }

            return timeText
        }
    }

    /**
     * Holds the single DeviceSafeManager created when this object is first accessed; getHolder
     * returns it unless redirected.
     */
    private object DeviceSafeManagerHolder {
        @JvmField
        var m__m: RuntimeDirector? = null

        @JvmField
        val holder = DeviceSafeManager()

        fun getHolder(): DeviceSafeManager {
            val runtimeDirector = m__m
            return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as DeviceSafeManager
            } else {
                holder
            }
        }

    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
        /**
         * Evaluated when the companion is initialized, so it captures whatever getHolder returns
         * at that moment; being a var, a later assignment replaces it for all callers.
         */
        var instance: DeviceSafeManager = DeviceSafeManagerHolder.getHolder()

    }
}
