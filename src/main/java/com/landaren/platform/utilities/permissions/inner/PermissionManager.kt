/*
 * Issues one runtime permission request through the host activity and sorts the outcome into
 * granted, denied, or refused without asking, reported through IPermissionResultCallback.
 * requestPermissions stores the callback, the list and the code, and must run before
 * onRequestPermissionsResult, which checks the stored code and reads the stored list. Only the
 * first permission and its grant result decide the outcome.
 */
package com.landaren.platform.utilities.permissions.inner

import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.landaren.platform.utilities.permissions.XPermissionUtils

class PermissionManager(private val activity: FragmentActivity) {
    private var permissionCallback: IPermissionResultCallback? = null
    private var permissions : Array<String> = arrayOf()
    /**
     * Null until requestPermissions runs, and onRequestPermissionsResult treats null as a
     * mismatch.
     */
    private var requestCode : Int? = null

    /**
     * shouldShowRequestPermissionRationale说明
     * 1. 第一次请求权限时，返回 false 【首次申请权限不应该显示权限弹框的】
     * 2. 第一次拒绝授予权限后，接着下一次，也就是第二次请求权限时，返回true 【申请权限弹框后，点击拒绝，此时应该显示dialog】
     * 3. 第二次拒绝授予权限后（用户勾选了“禁止后不再询问”选项），返回 false 【二次拒绝后，不应该弹框，直接展示弹框，让用户自行进入系统设置开启权限】
     * 4. 手动去授权中心给应用访问权限后，此时返回 false 【手动授予权限后，不应该重复去展示弹窗】
     */
    fun requestPermissions(
        permissions: Array<String>, callback: IPermissionResultCallback,
        requestCode: Int,
    ) {
        permissionCallback = callback

        this.permissions = permissions
        this.requestCode = requestCode

        // Below API 23 the callback reports granted at once and no system request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPermissionGranted()
            return
        }

        activity.requestPermissions(permissions, requestCode)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?,
    ) {
        // A result under another code, or one that arrives before any request, closes the activity
        // without calling the callback.
        if (this.requestCode == null || requestCode != this.requestCode) {
            activity.finish()
            return
        }

        // Taken from the stored list, not the returned array, so it is available even when the
        // returned arrays are empty.
        val permissionName = this.permissions[0]

        if (permissions == null || permissions.isEmpty() || grantResults == null || grantResults.isEmpty()) {
            // 回调结果无效，检查一次权限
            if (XPermissionUtils.checkSelfPermission(activity, permissionName)) {
                permissionCallback?.onPermissionGranted()
            } else if (!XPermissionUtils.isRuntimePermission(activity)) {
                permissionCallback?.onPermissionDenied()
            } else if (XPermissionUtils.shouldShowRequestPermissionRationale(
                    activity,
                    permissionName
                )
            ) {
                permissionCallback?.onPermissionDenied()
            } else {
                permissionCallback?.onPermissionRejectRequest()
            }

            return;
        }

        // With a valid result only grantResults[0] is read, and any further permissions in the
        // request do not affect the outcome.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionCallback?.onPermissionGranted()
        } else if (!XPermissionUtils.isRuntimePermission(activity)) {
            permissionCallback?.onPermissionDenied()
        } else if (XPermissionUtils.shouldShowRequestPermissionRationale(activity, permissionName)) {
            //表现为：申请权限弹框后，点击拒绝，此时应该显示dialog
            permissionCallback?.onPermissionDenied()
        } else {
            //用户断然拒绝了(点击了拒绝，同时勾选了不在提示)   = false
            permissionCallback?.onPermissionRejectRequest()
        }
    }
}
