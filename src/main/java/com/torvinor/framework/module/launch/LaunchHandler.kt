/*
 * Bridges launch-time host calls to the platform: auto-test mocking of bridge functions,
 * notifications, opening links in a companion app or a browser, runtime permission requests,
 * safe-area reporting, a UI-test request header and vibration. requestPermission and
 * requestMultiPermission store their IInvokeCallback in permissionMap under a request code from
 * 1000 to 1999. The activity's result must later be passed to onRequestPermissionsResult, which
 * answers with a plain-text state: 0 granted, 1 denied, 2 rejected, and -1 failure from the V2
 * path. Safe-area changes flow from the decor view's insets listener through postProcessorInsets
 * and processorInsets into InvokeNotify, gated by safeAreaChangedNotifySwitch and deduplicated
 * against lastSafeArea. setGlobalAutoTest fills the flags and maps that needMockFunction and
 * mockFunctionDueAutoTest read, so it has to run first.
 */
package com.torvinor.framework.module.launch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.WindowInsets
import androidx.core.content.PermissionChecker
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.framework.utils.FrameworkTools
import com.torvinor.framework.utils.NotificationUtils
import com.torvinor.openapi.ComboApplication
import com.google.gson.Gson
import com.landaRen.support.http.OkhttpHelper
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.PermissionWithTips
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.InvokeNotify
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.interf.PermissionRequestInfoV2
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.utils.JSONHelper
import com.landaren.platform.utilities.JsonHelper
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.platform.utilities.permissions.IRequestPermissionResultCallback
import com.landaren.platform.utilities.permissions.IRequestPermissionV2ResultCallback
import com.landaren.platform.utilities.permissions.PermissionV2ShowInfo
import com.landaren.platform.utilities.permissions.XPermissionUtils
import com.landaren.platform.utilities.permissions.XPermissionV2Utils
import java.net.URLEncoder
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor leaves LaunchHolder.holder, exposed through instance, as the only place
 * an object is created.
 */
class LaunchHandler private constructor() {

    companion object {
        /**
         * Event name passed to InvokeNotify.notify by processorInsets, with the new SafeArea
         * serialized to JSON as the payload.
         */
        const val SAFE_AREA_CHANGED = "safe_area_changed"

        /**
         * Kept at companion level so triggerVibration registers its background observer at most
         * once per process, whatever the number of calls.
         */
        private var vibrationInvoked = false

        /**
         * The three VIBRATION_TYPE strings match what getVibrationSupportedType returns: "1"
         * amplitude control, "2" on/off only, "3" no usable vibrator or a lookup error.
         */
        const val VIBRATION_TYPE_AMPLITUDE = "1"

        const val VIBRATION_TYPE_BASIC = "2"

        const val VIBRATION_TYPE_INVALID = "3"

        /**
         * Upper bound in milliseconds that triggerVibration clamps msTime to.
         */
        const val VIBRATION_MAX_MSTIME = 5000L

        /**
         * Multiplier that turns an amplitude of 1.0 into 255, the largest value
         * VibrationEffect.createOneShot accepts.
         */
        const val VIBRATION_MAX_AMPLITUDE = 255

        /**
         * Resolved from LaunchHolder, whose object is created when LaunchHolder is first
         * initialized.
         */
        var instance: LaunchHandler = LaunchHolder.holder
    }

    /**
     * Offset counter for permission request codes. The code sent is permissionIndex + 1000, and
     * each request resets the counter to 0 before that sum reaches 2000, so codes stay within
     * 1000..1999.
     */
    var permissionIndex: Int = 0
    /**
     * Module prefixes (the text before the first "_" of a function name) that needMockFunction
     * must not mock; "all" also blocks "login_init".
     */
    var ignoreModule: ArrayList<String> = arrayListOf<String>()
    /**
     * Function name to canned response, filled only by setGlobalAutoTest and read by
     * needMockFunction and mockFunctionDueAutoTest.
     */
    var mockFunctionAndResponse: MutableMap<String, String> = mutableMapOf<String, String>()
    /**
     * Callbacks waiting for a system permission result, keyed by the request code used for that
     * request.
     */
    private val permissionMap = SparseArray<IInvokeCallback>()

    /**
     * Read-only view; only setGlobalAutoTest changes the backing field.
     */
    val globalAutoTest: Boolean
        get() = _globalAutoTest

    private var _globalAutoTest: Boolean = false

    /**
     * When false while auto-test is on, every call is mocked; when true, needMockFunction applies
     * ignoreModule and mockFunctionAndResponse.
     */
    var globalAutoTestFilter: Boolean = false

    /**
     * 安全区上次通知的值
     */
    private var lastSafeArea: SafeArea? = null

    /**
     * 安全区变化通知开关
     */
    @JvmField
    var safeAreaChangedNotifySwitch: Boolean = false

    /**
     * Both collections are cleared first, so each call replaces the previous configuration rather
     * than merging with it.
     */
    fun setGlobalAutoTest(isOpen: String?) {
        ignoreModule.clear()
        mockFunctionAndResponse.clear()
        if (isOpen.isNullOrEmpty()) {
            _globalAutoTest = false
            globalAutoTestFilter = false
            return
        }
        // Plain "true" turns on mock-everything mode with no filter; "false" turns mocking off.
        // Any other text is parsed as an AutoTestMock JSON.
        if (isOpen == "true" || isOpen == "false") {
            _globalAutoTest = isOpen.toBoolean()
            globalAutoTestFilter = false
            return
        }
        // If parsing yields null, ignoreModule becomes empty and no mocks are added, which falls
        // into the off branch below.
        val autoTestMock = JSONHelper.fromJSON(isOpen, AutoTestMock::class.java)
        ignoreModule = autoTestMock?.ignoreModule ?: arrayListOf()
        // Entries with a null or empty method or an empty response are skipped. For example, a
        // mock entry with method "pay_order" and response "{}" is kept; one with response "" is
        // not.
        autoTestMock?.mockFunctions?.filterNotNull()?.forEach {
            if (!it.method.isNullOrEmpty() && (it.response?.length ?: 0) > 0) {
                mockFunctionAndResponse[it.method.toString()] = it.response.toString()
            }
        }

        // A JSON that names neither ignored modules nor usable mocks disables auto-test, instead
        // of mocking everything.
        if (ignoreModule.isEmpty() && mockFunctionAndResponse.isEmpty()) {
            _globalAutoTest = false
            globalAutoTestFilter = false
        } else {
            _globalAutoTest = true
            globalAutoTestFilter = true
        }
    }

    /**
     * 当前接口是否需要 mock
     */
    fun needMockFunction(invokeFuncName: String?): Boolean {
        // Decision order: auto-test off gives false, unfiltered mode gives true, an explicit mock
        // gives true, then module rules apply.
        if (!_globalAutoTest) {
            return false
        }
        if (!globalAutoTestFilter) {
            return true
        }
        if (mockFunctionAndResponse.containsKey(invokeFuncName)) {
            /* MocK 优先级最高，不是根据是否ignore 做。 */
            return true
        }
        // "login_init" has no module rule of its own: it is mocked if "init" has a canned response
        // or if "all" is not in ignoreModule.
        if (invokeFuncName == "login_init") {
            return if (mockFunctionAndResponse.containsKey("init") || !ignoreModule.contains("all")) {
                true
            } else {
                false
            }
        }
        // The module is the text before the first underscore. With "pay_order" the module is
        // "pay": mocked unless ignoreModule contains "pay". A name without an underscore, or one
        // starting with "_", is never mocked here.
        val i = invokeFuncName?.indexOf("_") ?: -1
        if (i == -1) {
            return false
        }
        val invokeModule = invokeFuncName?.substring(0, i)
        return if (!ignoreModule.contains(invokeModule) && !invokeModule.isNullOrEmpty()) {
            true
        } else {
            false
        }
    }

    /**
     * With isInvokeReturn the raw response is returned; otherwise it is wrapped as an async
     * callback JSON carrying index and data.
     */
    fun mockFunctionDueAutoTest(invokeFuncName: String?, index: Int, isInvokeReturn: Boolean): String {
        var functionName = invokeFuncName
        // Maps "login_init" to "init", the same alias needMockFunction checks, so its canned
        // response is found.
        if (functionName == "login_init") {
            functionName = "init"
        }
        if (mockFunctionAndResponse.containsKey(functionName)) {
            if (isInvokeReturn) {
                return mockFunctionAndResponse[functionName] ?: ""
            }
            val content = mockFunctionAndResponse[functionName]
            // For example, index 3 with response "{}" yields {"index":3,"data":"{}"}, with data
            // kept as a string rather than a nested object.
            return JSONObject().apply {
                putOpt("index", index)
                putOpt("data", content)
            }.toString()
        } else {
            return defaultMock(index, isInvokeReturn)
        }
    }

    /**
     * Fallback for mocked functions without a canned response: an empty string for synchronous
     * returns, otherwise a callback JSON whose data is the string of {"ret":0,"msg":""}.
     */
    private fun defaultMock(index: Int, isInvokeReturn: Boolean): String {
        val content = ""
        if (isInvokeReturn) {
            return content
        }
        return JSONObject().apply {
            putOpt("index", index)
            putOpt("data", GsonUtils.toString(hashMapOf("ret" to 0, "msg" to "")))
        }.toString()
    }

    fun showNotification(params: String?) {
        try {
            // A null or malformed params string throws JSONException here and is only logged;
            // missing fields fall back to optInt's 0 and optString's empty string.
            val json = JSONObject(params)

            NotificationUtils.show(
                ComboApplication.getContext(),
                json.optInt("id"),
                json.optString("title"),
                json.optString("content"),
                true,
                "",
                "",
                "",
                null
            )
        } catch (e: JSONException) {
            ComboLog.e("show notification error", e)
        }
    }

    fun delNotification(params: String?) {
        try {
            // Parsing once up front makes non-numeric text throw NumberFormatException, so nothing
            // is deleted for it; null skips this check and goes straight to stringToIntSafely.
            params?.toInt()
            NotificationUtils.delNotification(ComboApplication.getContext(), FrameworkTools.stringToIntSafely(params, 0))
        } catch (e: NumberFormatException) {
            ComboLog.e("params is not num", e)
        }
    }

    fun openNotificationSetting() {
        openNotificationSettingInner()
    }

    fun openNotificationSettingV2(permissionInfo: PermissionRequestInfoV2) {
        openNotificationSettingInner(permissionInfo)
    }

    /**
     * 打开通知权限设置
     */
    private fun openNotificationSettingInner(
        permissionInfo: PermissionRequestInfoV2? = null
    ) {
        // The runtime request is used only when both the device and the app target API 33 or
        // higher and POST_NOTIFICATIONS is not yet granted; in every other case the settings page
        // is opened directly.
        if (Build.VERSION.SDK_INT >= 33 &&
            ComboApplication.getContext().applicationInfo.targetSdkVersion >= 33 &&
            !PermissionWithTips.checkSelfPermission(ComboApplication.getCurrentActivity(), "android.permission.POST_NOTIFICATIONS")
        ) {
            // Overseas builds ask through PermissionWithTips with localized explanation and
            // go-to-settings texts.
            if (ConfigCenter.currentConfig().isOversea()) {
                val gotoSettingParam = PermissionWithTips.NewGotoSettingUIParam(
                    MultiLangManager.getString("go_to_setting_notification_tips")
                )
                val tipsUIParam = PermissionWithTips.NewTipsUIParam(
                    MultiLangManager.getString("reason_for_open_notification")
                )
                // Request code 1200 is outside the 1000..1999 range, and no callback for it is put
                // in permissionMap.
                val requestNotificationPermissionParam = PermissionWithTips.NewRequestPermissionParam(
                    1200,
                    "android.permission.POST_NOTIFICATIONS",
                    object : IRequestPermissionResultCallback {
                        override fun onPermissionGranted(callback: IRequestPermissionResultCallback) {
                            // On grant, listeners are told through the "notificationSettingChange"
                            // event with the value "true".
                            InvokeNotify.notify("notificationSettingChange", "true")
                        }

                        override fun onPermissionDenied(callback: IRequestPermissionResultCallback) {
                            openNotificationSettingInner()
                        }

                        override fun onFailed(type: Int, msg: String, callback: IRequestPermissionResultCallback) {
                            // nothing to do
                        }
                    },
                    tipsUIParam,
                    gotoSettingParam
                )
                PermissionWithTips.requestPermission(ComboApplication.getCurrentActivity(), requestNotificationPermissionParam)
            } else {
                // Other builds use the V2 flow; when no permissionInfo is given, an empty
                // requestDescription makes requestPermissionV2Inner load the localized description
                // for the permission.
                requestPermissionV2Inner(
                    SDKConfig.instance.activity,
                    "android.permission.POST_NOTIFICATIONS",
                    permissionInfo ?: PermissionRequestInfoV2(
                        silenceRequest = false,
                        requestDescription = permissionInfo?.requestDescription ?: "",
                        rejectDescription = ""
                    ),
                    object : IRequestPermissionV2ResultCallback {
                        override fun onPermissionGranted() {

                        }

                        // A denial, or a rejection that can no longer be asked, sends the user to
                        // the app's notification settings page.
                        override fun onPermissionDenied() {
                            gotoSetting()
                        }

                        override fun onFailure() {

                        }

                        override fun onPermissionRejectRequest() {
                            gotoSetting()
                        }
                    }
                )
            }
            return
        }
        // Reached when the runtime permission is not needed or already granted.
        gotoSetting()
    }

    /**
     * 跳转到 App 的通知设置详情页
     */
    private fun gotoSetting() {
        // Both branches set the same settings action; only the extra keys for package and uid
        // differ between API 26+ and older releases.
        val intent = Intent()
        val context = ComboApplication.getContext()
        val packageName = context.applicationContext.packageName
        val uid = context.applicationInfo.uid
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
            intent.putExtra("android.provider.extra.CHANNEL_ID", uid)
        } else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            // android 8.0 以下
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", uid)
        }
        // Started from the SDK's current activity, so no FLAG_ACTIVITY_NEW_TASK is added.
        SDKConfig.instance.activity.startActivity(intent)
    }

    private val taptapPackageName = "com.taptap"

    /**
     * Host substrings checked before mysBaUrls; a URL containing one is matched against the keys
     * of mysResources.
     */
    private val mihoyoUrls = listOf("landaren.com", "mihayo.com")

    /**
     * A linked map keeps insertion order, so each key's position (0 article, 1 topic, 2 account)
     * is the type number getUrlValue expects.
     */
    private val mysResources = linkedMapOf(
        "article/" to "mihoyobbs://article/",
        "topicDetail/" to "mihoyobbs://topic/",
        "accountCenter/" to "mihoyobbs://user/"
    )

    /**
     * Host substrings for which the whole URL is passed, encoded, to the MHY_APP_PACKAGE app's
     * openURL link.
     */
    private val mysBaUrls = arrayListOf("bbs.landaren.com", "miyoushe.com")

    private val MHY_APP_PACKAGE = "com.landaren.hyperion"

    private val HYL_APP_PACAKGE = "com.landaren.hoyolab"

    /**
     * Routing order: open_bbs=0 goes straight to a browser, then the HYL host check, then resource
     * paths on mihoyoUrls hosts, then mysBaUrls hosts; anything unmatched opens in a browser.
     */
    fun openUrl(url: String?) {
        //the default value is true
        val bbs =
            try {
                // Only the exact value "0" turns app links off; a missing parameter or a parse
                // error keeps them on.
                val mBbs = Uri.parse(url).getQueryParameter("open_bbs")
                if (mBbs == "0") { //"0" means close app link
                    false
                } else {
                    true
                }
            } catch (e: Exception) {
                ComboLog.e("parse url open_bbs error: ${e.message}")
                true
            }

        if (!bbs) {
            openChrome(url)
            return
        }
        //try to open the mhy app
        if (url != null && url.contains("hoyolab.com")) {
            // The full URL is encoded into the openURL query of the target app's scheme, so the
            // app receives the original link unchanged.
            openAppOrChrome(
                url,
                "hoyolab://openURL?url=${URLEncoder.encode(url)}",
                HYL_APP_PACAKGE
            )
            return
        }

        // A URL that matches a host but none of the resource keys falls through to the mysBaUrls
        // loop rather than opening a browser at once.
        for (murl in mihoyoUrls) {
            if (url == null || !url.contains(murl)) {
                continue
            }

            for ((key, value) in mysResources) {
                if (!url.contains(key)) {
                    continue
                }
                val prefix = value
                // Looks the key's position up again to get the type for getUrlValue; if no id can
                // be taken out, the link opens in a browser.
                val id = getUrlValue(url, mysResources.keys.indexOf(key))
                if (id == null) {
                    openChrome(url)
                    return
                }
                openAppOrChrome(url, "$prefix$id", MHY_APP_PACKAGE)
                return
            }
        }

        // A URL matching any of these hosts goes to the app's generic openURL entry; only the
        // first match is used.
        for (murl in mysBaUrls) {
            if (url != null) {
                if (url.contains(murl)) {
                    openAppOrChrome(
                        url,
                        "mihoyobbs://openURL?url=${URLEncoder.encode(url)}",
                        MHY_APP_PACKAGE
                    )
                    return
                }
            }
        }

        //can not open the mihoyo app, open chrome instead
        openChrome(url)
    }

    /**
     * getPackageInfo throws when the package in taptapPackageName is not installed; that failure
     * is logged and turns into false.
     */
    fun isTapTapInstalled(): Boolean {
        val isInstalled = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ComboApplication.getContext().packageManager.getPackageInfo(taptapPackageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                ComboApplication.getContext().packageManager.getPackageInfo(taptapPackageName, 0)
            }
            true
        }.onFailure {
            ComboLog.w("is_taptap_install", it)
        }.getOrDefault(false)
        return isInstalled
    }

    /**
     * The intent is bound to taptapPackageName, so starting it fails when that app cannot handle
     * the link, and failedAction receives the exception message or an empty string.
     */
    fun openTapTapLink(url: String?, successAction: () -> Unit, failedAction: (String) -> Unit) {
        if (url.isNullOrEmpty()) {
            failedAction("invalid url")
            return
        }
        runCatching {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK is needed because the application context, not an activity, starts this
            // intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setPackage(taptapPackageName)
            ComboApplication.getContext().startActivity(intent)
        }.fold(
            onSuccess = {
                successAction.invoke()
            },
            onFailure = {
                it.printStackTrace()
                failedAction.invoke(it.message ?: "")
            }
        )
    }

    /**
     * An empty request counts as granted. Overseas, whitelisted permissions count as granted
     * without a system check; media permissions go through the region's compat mapping first.
     */
    fun isPermissionOpen(params: String?): Boolean {
        if (params.isNullOrEmpty()) {
            ComboLog.w("request permission but the params is null")
            return true
        }
        val permissionEnable = if (ConfigCenter.currentConfig().isOversea()) {
            XPermissionUtils.permissionInWhiteListOS(SDKConfig.instance.activity, params) ||
                XPermissionUtils.checkPermission(
                    SDKConfig.instance.activity,
                    XPermissionUtils.compatForSingleMediaPermissionOS(SDKConfig.instance.activity, params)
                )
        } else {
            XPermissionUtils.checkPermission(
                SDKConfig.instance.activity,
                XPermissionUtils.compatForSingleMediaPermissionCN(SDKConfig.instance.activity, params)
            )
        }
        return permissionEnable
    }

    /**
     * Codes wrap like this: permissionIndex 999 sends code 1999 and becomes 1000; the next call
     * resets it to 0 and sends 1000.
     */
    fun requestPermission(params: String?, callback: IInvokeCallback) {
        if (params.isNullOrEmpty()) {
            return
        }
        if (permissionIndex + 1000 >= 2000) {
            permissionIndex = 0
        }

        if (ConfigCenter.currentConfig().isOversea()) {
            // The whitelist check short-circuits, so a whitelisted permission consumes no request
            // code. The `also` block increments permissionIndex only after the code has been
            // computed from the old value.
            if (XPermissionUtils.permissionInWhiteListOS(SDKConfig.instance.activity, params) || XPermissionUtils.checkOrRequestPermission(
                    SDKConfig.instance.activity,
                    (permissionIndex + 1000).also { permissionIndex++ },
                    XPermissionUtils.compatForSingleMediaPermissionOS(SDKConfig.instance.activity, params)
                )
            ) {
                callbackPermission(callback, 0)
            } else {
                // permissionIndex has already been incremented, so subtracting 1 gives the exact
                // code that was just sent.
                permissionMap.put(permissionIndex + 1000 - 1, callback)
            }
        } else {
            // When checkOrRequestPermission returns true the permission is already granted and
            // state 0 is sent at once; otherwise the callback waits in permissionMap for
            // onRequestPermissionsResult.
            if (XPermissionUtils.checkOrRequestPermission(
                    SDKConfig.instance.activity,
                    (permissionIndex + 1000).also { permissionIndex++ },
                    XPermissionUtils.compatForSingleMediaPermissionCN(SDKConfig.instance.activity, params)
                )
            ) {
                callbackPermission(callback, 0)
            } else {
                permissionMap.put(permissionIndex + 1000 - 1, callback)
            }
        }
    }

    /**
     * Maps V2 results to plain-text states: 0 granted, 1 denied, 2 rejected, -1 failure. Passing
     * callback as oriCallback lets the overseas branch fall back to requestPermission.
     */
    fun requestPermissionV2(permission: String?, requestInfo: PermissionRequestInfoV2, callback: IInvokeCallback) {
        requestPermissionV2Inner(
            SDKConfig.instance.activity,
            permission,
            requestInfo,
            object : IRequestPermissionV2ResultCallback {
                override fun onPermissionGranted() {
                    callbackPermission(callback, 0)
                }

                override fun onPermissionDenied() {
                    callbackPermission(callback, 1)
                }

                override fun onFailure() {
                    callbackPermission(callback, -1)
                }

                override fun onPermissionRejectRequest() {
                    callbackPermission(callback, 2)
                }
            },
            callback
        )
    }

    // native 申请权限
    fun requestPermissionV2ForNative(
        activity: Activity,
        permission: String,
        permissionInfo: PermissionRequestInfoV2,
        callback: IRequestPermissionV2ResultCallback
    ) {
        // No IInvokeCallback is passed, so on overseas builds the request is not made and callback
        // receives onFailure.
        requestPermissionV2Inner(activity, permission, permissionInfo, callback)
    }

    /**
     * Measures the decor view as it is at call time; before the first layout its width and height
     * are 0.
     */
    fun getSafeArea(callback: IInvokeCallback) {
        // 安全区矩形数据类型为 { x, y, width, height}
        val activity = SDKConfig.instance.activity
        val displayWidth = activity.window.decorView.width
        val displayHeight = activity.window.decorView.height
        // Example: a 1080x2400 decor view with insets left 0, top 100, right 0, bottom 50 gives
        // SafeArea(0, 50, 1080, 2250, 1080, 2400); x and y come from the left and bottom insets.
        val safeArea = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            val pair = getSafeInsetRect(activity)
            SafeArea(
                pair.left,
                pair.bottom,
                displayWidth - pair.left - pair.right,
                displayHeight - pair.top - pair.bottom,
                displayWidth,
                displayHeight
            )
        } else {
            // Below API 28, or for a finishing or destroyed activity, the whole decor view is
            // reported with no insets.
            SafeArea(0, 0, displayWidth, displayHeight, displayWidth, displayHeight)
        }
        callback.callbackSuccess("getSafeArea success", safeArea.toMap())
    }

    /**
     * Turning the switch on registers the insets listener only when the SDK activity is ready;
     * otherwise registration waits for a later call to initActivityWindowInsetApplyListener.
     */
    fun setSafeAreaChangedNotifySwitch(params: Boolean) {
        safeAreaChangedNotifySwitch = params
        if (params && SDKConfig.instance.activityInit()) {
            initActivityWindowInsetApplyListener(
                SDKConfig.instance.activity
            )
        }
        // Clearing the last value ensures the first inset pass after the switch is turned back on
        // sends an update even if the area is unchanged.
        if (!safeAreaChangedNotifySwitch) {
            lastSafeArea = null
        }
    }

    /**
     * Registration needs API 28, the switch on, and a live activity. It replaces any insets
     * listener already set on the decor view.
     */
    fun initActivityWindowInsetApplyListener(activity: Activity) {
        Log.e(
            "safe-area",
            "initActivityWindowInsetApplyListener ${Build.VERSION.SDK_INT} $safeAreaChangedNotifySwitch ${activity.isFinishing} ${activity.isDestroyed}"
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            safeAreaChangedNotifySwitch &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            Log.e("safe-area", "registerActivityWindowInsetApplyListener")
            val window = activity.window
            // The listener stays installed after the switch is turned off and only checks the flag
            // on each dispatch.
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                if (safeAreaChangedNotifySwitch) {
                    Log.e("safe-area", "OnApplyWindowInsetsListener")
                    postProcessorInsets(v, insets)
                }
                // Returning the insets unchanged leaves the normal dispatch to child views
                // unaffected.
                insets
            }
        }
    }

    // activity 配置发生变化
    fun onConfigurationChanged(activity: Activity, configuration: Configuration) {
        // A configuration change such as rotation changes cutout insets; requesting a new insets
        // pass makes the listener report the new area.
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }
        Log.e("safe-area", "onConfigurationChanged")
        // Posting defers the request to a later main-thread message, so the activity state and the
        // switch are checked again right before it runs.
        activity.window.decorView.post {
            try {
                if (!activity.isDestroyed &&
                    !activity.isFinishing &&
                    safeAreaChangedNotifySwitch
                ) {
                    Log.e("safe-area", "onConfigurationChanged requestApplyInsets")
                    activity.window.decorView.requestApplyInsets()
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Posting defers reading the view's width and height to a later main-thread message, after the
     * current insets dispatch has returned.
     */
    private fun postProcessorInsets(v: View, insets: WindowInsets) {
        v.post {
            processorInsets(v, insets)
        }
    }

    /**
     * Builds the SafeArea the same way getSafeArea does, but from the dispatched insets and the
     * view's own size, with missing cutout data treated as zero insets.
     */
    private fun processorInsets(v: View, insets: WindowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && v.isAttachedToWindow) {
            try {
                val displayWidth = v.width
                val displayHeight = v.height
                Log.e("safe-area", "OnApplyWindowInsetsListener $displayWidth $displayHeight")
                val displayCutout = insets.displayCutout
                val safeInsetLeft = displayCutout?.safeInsetLeft ?: 0
                val safeInsetTop = displayCutout?.safeInsetTop ?: 0
                val safeInsetRight = displayCutout?.safeInsetRight ?: 0
                val safeInsetBottom = displayCutout?.safeInsetBottom ?: 0
                val safeArea = SafeArea(
                    safeInsetLeft,
                    safeInsetBottom,
                    displayWidth - safeInsetLeft - safeInsetRight,
                    displayHeight - safeInsetTop - safeInsetBottom,
                    displayWidth,
                    displayHeight
                )
                Log.e("safe-area", "OnApplyWindowInsetsListener $safeArea")
                // Compared with != (equals), so repeated dispatches with the same area send no
                // event; only a changed area updates lastSafeArea.
                if (lastSafeArea == null || lastSafeArea != safeArea) {
                    Log.e("safe-area", "OnApplyWindowInsetsListener notify $safeArea")
                    InvokeNotify.notify(SAFE_AREA_CHANGED, JsonHelper.toJSONString(safeArea))
                    lastSafeArea = safeArea
                } else {
                    Log.e("safe-area", "OnApplyWindowInsetsListener notify not update")
                }
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * Returns without any callback when the permission is null or empty.
     */
    private fun requestPermissionV2Inner(
        activity: Activity,
        permission: String?,
        requestInfo: PermissionRequestInfoV2,
        callback: IRequestPermissionV2ResultCallback,
        oriCallback: IInvokeCallback? = null
    ) {
        if (permission.isNullOrEmpty()) {
            return
        }
        // Overseas, the request goes through the numeric-code flow and only the IInvokeCallback is
        // answered. With no oriCallback, no request is made and callback reports onFailure.
        if (ConfigCenter.currentConfig().isOversea()) {
            oriCallback?.let { requestPermission(permission, it) } ?: callback.onFailure()
        } else {
            // The description comes from requestInfo when it is not empty, otherwise from a
            // localized string keyed by the mapped permission.
            val realPermission = XPermissionUtils.compatForSingleMediaPermissionCN(SDKConfig.instance.activity, permission)
            val requestDescription = requestInfo.requestDescription.takeIf { !it.isNullOrEmpty() }
                ?: MultiLangManager.getStringOrDefault(
                    XPermissionV2Utils.getPermissionRequestDescriptionKey(realPermission),
                    null
                )
            // Without any request description the request is not shown and onFailure is reported
            // instead.
            if (requestDescription == null) {
                callback.onFailure()
                return
            }
            val silenceRequest = requestInfo.silenceRequest ?: false
            val rejectDescription = requestInfo.rejectDescription.takeIf { !it.isNullOrEmpty() }
                ?: MultiLangManager.getStringOrDefault(
                    XPermissionV2Utils.getPermissionRejectDescriptionKey(realPermission),
                    null
                )
            // Localized texts may hold a literal backslash-n; it is turned into a real line break
            // before display. A missing reject description becomes an empty string.
            val permissionV2ShowInfo = PermissionV2ShowInfo(
                silenceRequest,
                requestDescription.replace("\\n", "\n"),
                "",
                rejectDescription?.replace("\\n", "\n") ?: "",
                MultiLangManager.getString("permission_go_setting_cancel"),
                MultiLangManager.getString("permission_go_setting_confirm"),
                null
            )
            // A true result means the permission is already granted, so success is reported here;
            // otherwise the outcome is left to XPermissionV2Utils, which was given the callback.
            if (XPermissionV2Utils.checkOrRequestPermission(activity, realPermission, permissionV2ShowInfo, callback)) {
                callback.onPermissionGranted()
            }
        }
    }

    /**
     * An empty request, or a JSON that cannot be parsed, counts as all granted; only a confirmed
     * missing permission gives false.
     */
    fun isMultiPermissionOpen(params: String?): Boolean {
        if (params.isNullOrEmpty()) {
            ComboLog.w("request permission but the params is null")
            return true
        }
        runCatching {
            // params must be a JSON array of permission names, for example
            // ["android.permission.CAMERA","android.permission.RECORD_AUDIO"].
            val permissionList = Gson().fromJson(params, Array<String>::class.java)

            val realPermissionList = if (ConfigCenter.currentConfig().isOversea()) {
                XPermissionUtils.compatForMultiMediaPermissionOS(SDKConfig.instance.activity, permissionList)
            } else {
                XPermissionUtils.compatForMultiMediaPermissionCN(SDKConfig.instance.activity, permissionList)
            }

            for (permission in realPermissionList) {
                val granted = if (ConfigCenter.currentConfig().isOversea()) {
                    XPermissionUtils.permissionInWhiteListOS(SDKConfig.instance.activity, permission) ||
                        XPermissionUtils.checkPermission(SDKConfig.instance.activity, permission)
                } else {
                    XPermissionUtils.checkPermission(SDKConfig.instance.activity, permission)
                }
                if (!granted) {
                    // runCatching takes an inline lambda, so this return leaves
                    // isMultiPermissionOpen itself with false at the first permission not granted.
                    return false
                }
            }
        }.onFailure {
            ComboLog.e("isMultiPermissionOpen error", it)
        }

        return true
    }

    /**
     * Uses the same request code range and permissionMap as requestPermission, so
     * onRequestPermissionsResult answers both.
     */
    fun requestMultiPermission(params: String?, callback: IInvokeCallback) {
        if (permissionIndex + 1000 >= 2000) {
            permissionIndex = 0
        }

        // A parse failure is logged and leaves the list null, which is then handed to the region's
        // compat mapping.
        val permissionList = runCatching {
            Gson().fromJson(params, Array<String>::class.java)
        }.onFailure {
            ComboLog.e("requestMultiPermission error", it)
        }.getOrNull()

        val realPermissionList = if (ConfigCenter.currentConfig().isOversea()) {
            XPermissionUtils.compatForMultiMediaPermissionOS(SDKConfig.instance.activity, permissionList)
        } else {
            XPermissionUtils.compatForMultiMediaPermissionCN(SDKConfig.instance.activity, permissionList)
        }

        // The callback is stored only when the system request is actually needed; an already
        // granted set, or a null realPermissionList, reports 0 at once.
        if (realPermissionList != null && !XPermissionUtils.checkOrRequestPermissions(
                SDKConfig.instance.activity,
                (permissionIndex + 1000).also { permissionIndex++ },
                *realPermissionList
            )
        ) {
            permissionMap.put((permissionIndex + 1000 - 1), callback)
        } else {
            callbackPermission(callback, 0)
        }
    }

    /**
     * Volatile because intercept reads it on OkHttp's threads, while addHeaderForUiTest writes it
     * on the caller's thread.
     */
    @Volatile
    private var uiTestHeaderEnabled: Boolean = false

    private var uiTestInterceptor: Interceptor? = null

    /**
     * ComboNetClient is switched on every call, while the OkHttp interceptor is installed only on
     * the first call.
     */
    fun addHeaderForUiTest(addHeader: Boolean) {
        ComboNetClient.switchUiAutoTest(addHeader)
        uiTestHeaderEnabled = addHeader
        if (uiTestInterceptor != null) {
            return
        }
        // The interceptor is added to the shared clients once. While the header is off it
        // forwards requests unchanged.
        val interceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                // Reads the flag on each request, so turning it off takes effect without removing
                // the interceptor.
                if (!uiTestHeaderEnabled) {
                    return chain.proceed(request)
                }
                return chain.proceed(request.newBuilder().header("x-ui-auto-test", "1").build())
            }
        }
        uiTestInterceptor = interceptor
        OkhttpHelper.addOkHttpClientsInterceptor(interceptor)
    }

    /**
     * Only the first permission's result decides the state, even for multi-permission requests.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        if (permissions.isNullOrEmpty() || grantResults.isNullOrEmpty()) {
            return
        }
        // Codes not found in permissionMap, such as 1200 from the notification flow, are ignored.
        val invokeCallback = permissionMap[requestCode]
        if (invokeCallback != null) {
            if (requestCode < 1000 || requestCode >= 2000) {
                return
            }
            // States: 0 when granted, 1 when denied and it can be asked again, 2 when denied and
            // shouldShowRequestPermissionRationale is false.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callbackPermission(invokeCallback, 0)
                return
            }
            // Where runtime permissions do not apply, any non-granted result is reported as a
            // plain denial.
            if (!XPermissionUtils.isRuntimePermission(ComboApplication.getContext())) {
                // 走兜底策略，按拒绝回调
                callbackPermission(invokeCallback, 1)
            } else {
                // 当前是否可以申请
                if (!XPermissionUtils.shouldShowRequestPermissionRationale(SDKConfig.instance.activity, permissions[0])) {
                    // After a denial, false here means the system will not show the dialog again,
                    // so the caller gets 2.
                    callbackPermission(invokeCallback, 2)
                } else {
                    callbackPermission(invokeCallback, 1)
                }
            }
        }
    }

    /**
     * The intent is bound to packageName, so a missing app makes startActivity throw, and the
     * original URL opens in a browser instead.
     */
    private fun openAppOrChrome(url: String?, uri: String, packageName: String) {
        ComboLog.d("open app or chrome $url , $uri")
        val parsed = Uri.parse(uri)
        val intent = Intent(Intent.ACTION_VIEW, parsed)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            intent.setPackage(packageName)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // CLEAR_TASK together with NEW_TASK clears the target app's existing task before showing
        // the link.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        try {
            SDKConfig.instance.activity.startActivity(intent)
        } catch (e: Exception) {
            ComboLog.w("start activity failed", e)
            openChrome(url)
        }
    }

    /**
     * Opens an ACTION_VIEW intent with no package set, leaving the system to pick a handler; an
     * empty URL is only logged.
     */
    private fun openChrome(url: String?) {
        if (url.isNullOrEmpty()) {
            ComboLog.e("open chrome URL is null or empty")
            return
        }
        // Overseas, the URL first passes through LogRetentionHelper.addLrsagQueryIfMinor before
        // being parsed.
        val uri = Uri.parse(
            if (ConfigCenter.currentConfig().isOversea()) {
                LogRetentionHelper.addLrsagQueryIfMinor(url)
            } else {
                url
            }
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            SDKConfig.instance.activity.startActivity(intent)
        } catch (e: Exception) {
            ComboLog.e("open chrome error", e)
        }
    }

    /**
     * Example: with type 0 and a URL ending in "article/12345?from=share", the last path segment
     * "12345?from=share" splits at "?" to give "12345", which parses as a number and is returned.
     */
    private fun getUrlValue(url: String?, type: Int): String? {
        if (TextUtils.isEmpty(url)) {
            return null
        }

        val values = url?.split("/")
        // Only the text after the last "/" is used, so a URL ending in "/" gives an empty id and
        // fails the number check.
        val last = values?.get(values.size - 1) ?: ""
        val orginId = last.split("?")
        try {
            // 除个人中心外，id 必须为数字
            if (type != 2) {
                // The result is discarded; the call exists so a non-numeric id throws
                // NumberFormatException and returns null. Type 2 skips this check.
                orginId[0].toInt()
            }

            when (type) {
                0 -> {
                    if (url?.contains("article/") == true) {
                        return orginId[0]
                    }
                }
                1 -> {
                    if (url?.contains("topicDetail/") == true) {
                        return orginId[0]
                    }
                }
                2 -> {
                    if (url?.contains("accountCenter/") == true) {
                        // For the account type the id comes from the "id" query parameter instead
                        // of the path; a missing parameter gives null, and the URL then opens in a
                        // browser.
                        return getQuery(url, "id")
                    }
                }
            }
        } catch (e: NumberFormatException) {
            return null
        }
        return null
    }

    private fun getQuery(url: String?, name: String?): String? {
        return Uri.parse(url).getQueryParameter(name)
    }

    /**
     * All permission results reach the caller as plain text holding only the numeric state.
     */
    private fun callbackPermission(callback: IInvokeCallback, state: Int) {
        callback.callbackPlainText(state.toString())
    }

    fun getVibrationSupportedType(): String {
        try {
            // Checks run in order: no vibrator gives "3", API 26+ with amplitude control gives
            // "1", anything else gives "2"; any exception also gives "3".
            val vibrator = ComboApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            return when {
                !vibrator.hasVibrator() -> "3"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl() -> "1"
                else -> "2"
            }
        } catch (e: Exception) {
            ComboLog.e("getVibrationSupportedType error", e)
            return "3"
        }
    }

    /**
     * 触发手机震动
     * @param msTime 震动的时长，默认单位毫秒，最大值为 5000 （5秒）
     * @param amplitude 震动幅度，范围从 0.0（无振动）到 1.0（最大强度）
     */
    fun triggerVibration(msTime: Long, amplitude: Double) {
        try {
            // Zero or negative durations and amplitudes are ignored, as are calls without the
            // VIBRATE permission; hasVibratePermission reports the missing permission.
            if (msTime <= 0 || amplitude <= 0 || !hasVibratePermission()) {
                return
            }

            // The observer cancels any running vibration when the app goes to the background, so a
            // long vibration does not continue there.
            if (!vibrationInvoked) {
                vibrationInvoked = true
                LifecycleObservable.registerApplicationObserver(object : LifecycleObservable.ApplicationLifecycleCallback() {
                    override fun onBackground() {
                        try {
                            val vibrator = ComboApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            vibrator.cancel()
                        } catch (e: Exception) {
                            ComboLog.e("vibrator cancel error", e)
                        }
                    }
                })
            }

            val vibrator = ComboApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Example: 8000 ms becomes 5000 ms, and 1200 ms stays as it is.
            val clampedMsTime = msTime.coerceIn(0, VIBRATION_MAX_MSTIME)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 将 amplitude 从 0.0-1.0 转换到 0-255 范围
                val clampedAmplitude = (amplitude.coerceIn(0.0, 1.0) * VIBRATION_MAX_AMPLITUDE).toInt()
                // Example: amplitude 0.5 gives (0.5 * 255).toInt() = 127, and 3.0 is clamped to
                // 1.0 and gives 255. An amplitude below 1/255 truncates to 0, which createOneShot
                // rejects with an exception that the catch below logs.
                vibrator.vibrate(VibrationEffect.createOneShot(clampedMsTime, clampedAmplitude))
            } else {
                vibrator.vibrate(clampedMsTime)
            }
        } catch (e: Exception) {
            ComboLog.e("triggerVibration error", e)
        }
    }

    /**
     * Any missing permission or failed check raises an H5LogProxy alarm tagged with the launch
     * module and triggerVibration, then yields false.
     */
    private fun hasVibratePermission(): Boolean {
        val reportError: (String) -> Unit = { message ->
            H5LogProxy.alarm(-1, message, mapOf("module" to "launch", "function" to "triggerVibration"))
        }
        return try {
            // API 23+ asks the context directly; older releases go through PermissionChecker.
            val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ComboApplication.getContext().checkSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED
            } else {
                PermissionChecker.checkSelfPermission(
                    ComboApplication.getContext(),
                    "android.permission.VIBRATE"
                ) == PermissionChecker.PERMISSION_GRANTED
            }
            if (!hasPermission) {
                reportError("Vibrate permission denied")
            }
            hasPermission
        } catch (e: Exception) {
            reportError("Vibrate permission check error: ${e.message}")
            false
        }
    }

    /**
     * The Rect holds the four inset widths (left, top, right, bottom), not screen coordinates. All
     * are 0 below API 28, before the view is attached, without a cutout, or on error.
     */
    private fun getSafeInsetRect(activity: Activity): Rect {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val decorView = activity.window.decorView
                val windowInsets = decorView.rootWindowInsets ?: return Rect(0, 0, 0, 0)
                val displayCutout = windowInsets.displayCutout
                if (displayCutout != null) {
                    return Rect(
                        displayCutout.safeInsetLeft,
                        displayCutout.safeInsetTop,
                        displayCutout.safeInsetRight,
                        displayCutout.safeInsetBottom
                    )
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return Rect(0, 0, 0, 0)
    }

    /**
     * Holding the instance in a nested object means it is created only when LaunchHolder is first
     * initialized.
     */
    private object LaunchHolder {
        val holder: LaunchHandler = LaunchHandler()
    }
}
