package com.landaren.platform.utilities.permissions

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.landaren.platform.utilities.permissions.inner.PermissionRequestResult
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Permission requests through the SDK's own permission screen: each request gets a code, is kept
 * until the screen reports its result, and is answered once through its callback.
 */
object XPermissionV2Utils {
    private const val FIRST_CODE = 0x4000
    private const val PERMISSION_ACTIVITY = "com.landaren.platform.utilities.permissions.inner.PermissionActivity"
    private val nextCode = AtomicInteger(FIRST_CODE)
    private val requests = ConcurrentHashMap<Int, PermissionV2Request>()

    /** Language key of the text explaining why [permission] is asked. */
    @JvmStatic
    fun getPermissionRequestDescriptionKey(permission: String): String = "permission_request_desc_" + shortName(permission)

    /** Language key of the text shown after [permission] was refused for good. */
    @JvmStatic
    fun getPermissionRejectDescriptionKey(permission: String): String = "permission_reject_desc_" + shortName(permission)

    private fun shortName(permission: String) = permission.substringAfterLast('.').lowercase(Locale.ROOT)

    /**
     * True when [permission] is already granted (nothing is started, the callback is not called).
     * Otherwise opens the permission screen for it and returns false; the result reaches
     * [callback] later.
     */
    @JvmStatic
    fun checkOrRequestPermission(
        activity: Activity,
        permission: String,
        showInfo: PermissionV2ShowInfo,
        callback: IRequestPermissionV2ResultCallback
    ): Boolean {
        if (XPermissionUtils.checkSelfPermission(activity, permission)) return true
        val code = nextCode.getAndIncrement()
        val info = if (showInfo.permissionTipsView == null && !showInfo.slice && showInfo.requestPopDescription.isNotEmpty()) {
            showInfo.copy(permissionTipsView = ::defaultTipsView)
        } else {
            showInfo
        }
        requests[code] = PermissionV2Request(code, arrayOf(permission), info, callback)
        // By name: the screen class is internal to the permission package's inner part.
        val intent = Intent().setClassName(activity, PERMISSION_ACTIVITY).putExtra("request_code", code)
        activity.startActivity(intent)
        return false
    }

    @JvmStatic
    fun queryRequestByRequestCode(requestCode: Int): PermissionV2Request? = requests[requestCode]

    /** Ends the request of [requestCode] and tells its callback; unknown codes are ignored. */
    @JvmStatic
    fun onPermissionCallBack(requestCode: Int, result: PermissionRequestResult) {
        val request = requests.remove(requestCode) ?: return
        val cb = request.callback
        when (result) {
            PermissionRequestResult.PERMISSION_GRANTED -> cb.onPermissionGranted()
            PermissionRequestResult.PERMISSION_DENIED -> cb.onPermissionDenied()
            PermissionRequestResult.PERMISSION_REJECT_REQUEST -> cb.onPermissionRejectRequest()
            PermissionRequestResult.PERMISSION_FAILED -> cb.onFailure()
        }
    }

    /** The request's reason, in a dark band at the top of the screen behind the system dialog. */
    private fun defaultTipsView(activity: Activity, request: PermissionV2Request): View {
        val density = activity.resources.displayMetrics.density
        val pad = (16 * density).toInt()
        return TextView(activity).apply {
            text = request.showInfo.requestPopDescription
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC000000.toInt())
            setPadding(pad, pad, pad, pad)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            )
        }
    }
}
