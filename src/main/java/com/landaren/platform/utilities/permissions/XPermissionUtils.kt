package com.landaren.platform.utilities.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Runtime-permission checks and requests. */
object XPermissionUtils {
    private const val READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES"
    private const val READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO"
    private const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /** Whether runtime permissions apply: Android 6+ and an app targeting 6+. */
    @JvmStatic
    fun isRuntimePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M

    @JvmStatic
    fun checkSelfPermission(context: Context?, permission: String?): Boolean {
        if (context == null || permission.isNullOrEmpty()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun checkPermission(context: Context?, permission: String?): Boolean = checkSelfPermission(context, permission)

    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: Activity?, permission: String): Boolean {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return activity.shouldShowRequestPermissionRationale(permission)
    }

    /**
     * Permissions that need no grant on this device overseas: storage writes on Android 11+ (scoped
     * storage ignores them) and notifications before Android 13 (no runtime permission then).
     */
    @JvmStatic
    fun permissionInWhiteListOS(context: Context?, permission: String?): Boolean = when (permission) {
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        POST_NOTIFICATIONS -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        else -> false
    }

    private fun useMediaPermissions(context: Context?): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null &&
            context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU

    private fun isStorage(permission: String?) =
        permission == Manifest.permission.READ_EXTERNAL_STORAGE || permission == Manifest.permission.WRITE_EXTERNAL_STORAGE

    /** Overseas: from Android 13 on, a storage permission becomes READ_MEDIA_IMAGES. */
    @JvmStatic
    fun compatForSingleMediaPermissionOS(context: Context?, permission: String): String =
        if (useMediaPermissions(context) && isStorage(permission)) READ_MEDIA_IMAGES else permission

    /** Mainland builds: the same mapping for a single permission. */
    @JvmStatic
    fun compatForSingleMediaPermissionCN(context: Context?, permission: String): String =
        compatForSingleMediaPermissionOS(context, permission)

    /** Overseas: from Android 13 on, storage permissions become READ_MEDIA_IMAGES (no repeats). */
    @JvmStatic
    fun compatForMultiMediaPermissionOS(context: Context?, permissions: Array<String>?): Array<String> =
        compatMulti(context, permissions, false)

    /** Mainland builds: storage permissions become READ_MEDIA_IMAGES and READ_MEDIA_VIDEO. */
    @JvmStatic
    fun compatForMultiMediaPermissionCN(context: Context?, permissions: Array<String>?): Array<String> =
        compatMulti(context, permissions, true)

    /** A null list gives an empty one, which needs no request. */
    private fun compatMulti(context: Context?, permissions: Array<String>?, withVideo: Boolean): Array<String> {
        val out = LinkedHashSet<String>()
        permissions?.forEach { p ->
            if (useMediaPermissions(context) && isStorage(p)) {
                out.add(READ_MEDIA_IMAGES)
                if (withVideo) out.add(READ_MEDIA_VIDEO)
            } else {
                out.add(p)
            }
        }
        return out.toTypedArray()
    }

    /** True when granted; otherwise asks the system with [requestCode] and returns false. */
    @JvmStatic
    fun checkOrRequestPermission(activity: Activity, requestCode: Int, permission: String): Boolean =
        checkOrRequestPermissions(activity, requestCode, permission)

    /** True when all are granted; otherwise asks for the missing ones and returns false. */
    @JvmStatic
    fun checkOrRequestPermissions(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
        val missing = permissions.filter { !checkSelfPermission(activity, it) }
        if (missing.isEmpty()) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missing.toTypedArray(), requestCode)
        }
        return false
    }

    /**
     * After a refusal with "don't ask again": a dialog with the request's reject texts; confirm
     * runs [goSetting], cancel runs [cancel].
     */
    @JvmStatic
    fun gotoSettingForPermissionV2(
        activity: Activity,
        request: PermissionV2Request,
        goSetting: () -> Unit,
        cancel: () -> Unit
    ) {
        val info = request.showInfo
        val builder = AlertDialog.Builder(activity)
            .setMessage(info.rejectPopDescription)
            .setCancelable(false)
            .setPositiveButton(info.rejectPopConfirmText) { _, _ -> goSetting() }
            .setNegativeButton(info.rejectPopCancelText) { _, _ -> cancel() }
        if (info.rejectPopTitle.isNotEmpty()) builder.setTitle(info.rejectPopTitle)
        builder.show()
    }
}
