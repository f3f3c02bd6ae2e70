package com.landaren.platform.account.oversea.sdk.internal.shared.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.landaren.platform.account.oversea.sdk.internal.shared.devicefp.DeviceFPSafeHolder
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.utils.PreferenceUtils
import java.net.URLEncoder

/**
 * Holds the fingerprint, the device ID and the device name and screen queries; the device ID is
 * stored in the "porte_sdk_common" preferences.
 */
object DeviceUtils {
    private const val DEVICE_ID_KEY = "device_id"
    private const val SP_NAME = "porte_sdk_common"

    private var deviceFP: String = ""

    /**
     * The value is cached only once it is non-empty. If the holder is missing or returns nothing,
     * each call asks again instead of keeping "".
     */
    fun getDeviceFP(): String {
        if (deviceFP.isEmpty()) {
            deviceFP = DeviceFPSafeHolder.getInstance()?.obtain() ?: ""
            return deviceFP
        }
        return deviceFP
    }

    /**
     * The ID is generated once and stored raw. Later calls read the stored value, so it stays
     * stable until clearSharedPreferences wipes it. The return value is URL-encoded on every call.
     */
    fun getDeviceID(context: Context): String {
        var deviceID: String? =
            PreferenceUtils.getString(context, SP_NAME, DEVICE_ID_KEY)

        // 为空则重新生成
        if (deviceID.isNullOrEmpty()) {
            // allowInvalid = true means failure yields null or "" rather than the "Unknown"
            // placeholder. An empty result then drops to the fallback below instead of being saved
            // as a real ID.
            deviceID = getAndroidID(context, true)

            // 甚至连 androidID 都获取不到
            if (deviceID.isNullOrEmpty()) {
                // For example, model "Pixel 7", release "14" and time 1700000000000 give "Pixel
                // 7141700000000000". The space becomes "+" after encoding.
                deviceID = getDeviceModel() + getDeviceVersion() + System.currentTimeMillis()
            }

            // 保存
            PreferenceUtils.saveString(
                context,
                SP_NAME,
                DEVICE_ID_KEY,
                deviceID
            )
        }
        return if (deviceID.isNullOrEmpty())
            "" else URLEncoder.encode(deviceID, "utf-8")
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    fun getDeviceVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getDeviceName(context: Context?): String {
        if (context == null) return "unknown"
        var deviceName = "unknown"
        try {
            // Above API 31 the name is read from the global "device_name" setting, otherwise from
            // the secure "bluetooth_name" setting. A null, empty or throwing lookup yields
            // "unknown".
            var name: String? = if (Build.VERSION.SDK_INT > 31) {
                Settings.Global.getString(context.contentResolver, "device_name")
            } else {
                Settings.Secure.getString(context.contentResolver, "bluetooth_name")
            }
            if (name.isNullOrEmpty()) {
                name = "unknown"
            }
            deviceName = name
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return deviceName
    }

    /**
     * Returns "Unknown" only when allowInvalid is false and the ID is null, empty or unreadable.
     */
    private fun getAndroidID(context: Context, allowInvalid: Boolean = false): String? {
        try {
            val androidID = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            if (allowInvalid || !androidID.isNullOrEmpty()) {
                return androidID
            }
        } catch (e: Exception) {
            LogUtils.w(
                "getAndroidID",
                e,
                logTag = "utils/getAndroidID/failed",
                module = Module.API,
            )
            if (allowInvalid) {
                return ""
            }
        }
        return "Unknown"
    }

    fun getOperatorType(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val operator: String?
        val type: String
        type = if (telephonyManager != null) {
            operator = telephonyManager.simOperator
            // Matching is exact on the whole SIM operator string. Any code not listed, or no
            // telephony service, gives "Unknown".
            if (operator.isNullOrEmpty()) {
                "Unknown"
            } else if (operator == "46001" || operator == "46006" || operator == "46009") {
                "中国联通"
            } else if (operator == "46000" || operator == "46002" || operator == "46004" || operator == "46007") {
                "中国移动"
            } else if (operator == "46003" || operator == "46005" || operator == "46011") {
                "中国电信"
            } else {
                "Unknown"
            }
        } else {
            "Unknown"
        }
        return type
    }

    fun getScreenResolutionX(context: Context): Int {
        val dm: DisplayMetrics = context.getResources().displayMetrics
        return dm.widthPixels
    }

    fun getScreenResolutionY(context: Context): Int {
        val hei: Int
        val dm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (windowManager != null) {
            // Real metrics cover the whole display. The fallback reads resource metrics instead,
            // like the width query does.
            windowManager.getDefaultDisplay().getRealMetrics(dm)
            hei = dm.heightPixels
        } else {
            hei = context.getResources().displayMetrics.heightPixels
        }
        return hei
    }

    fun clearSharedPreferences(context: Context) {
        PreferenceUtils.clear(context, SP_NAME)
    }
}
