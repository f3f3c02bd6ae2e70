/*
 * Runs one runtime permission request at a time per request code: requestPermission answers at
 * once when there is no usable activity or the permission is already held, else it shows the
 * optional tips dialog and then asks the system. Before asking, the request is parked in pending
 * under its request code. The host's forwarded onRequestPermissionsResult takes it out again and
 * reports granted or denied. Only a refusal the system will no longer ask about brings up the
 * settings dialog. requestPermission must run before its result arrives, or the result is ignored.
 */
package com.landaren.combo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.SparseArray
import com.landaren.combo.language.MultiLangManager
import com.landaren.platform.utilities.permissions.IRequestPermissionResultCallback

/**
 * A runtime permission request with the player told why first: a tips dialog, then the system
 * request; when the player refused for good, a dialog offers the app's settings page. The host
 * forwards its activity's onRequestPermissionsResult to [onRequestPermissionsResult].
 */
object PermissionWithTips {

    class NewTipsUIParam(val text: String)

    class NewGotoSettingUIParam(val text: String)

    /**
     * A null tipsUIParam asks the system straight away; a null gotoSettingUIParam reports every
     * refusal as denied with no settings dialog.
     */
    class NewRequestPermissionParam(
        val requestCode: Int,
        val permission: String,
        val callback: IRequestPermissionResultCallback,
        val tipsUIParam: NewTipsUIParam?,
        val gotoSettingUIParam: NewGotoSettingUIParam?
    )

    /**
     * Keyed by request code, so a second request with the same code replaces the first, and only
     * the second is answered.
     */
    private val pending = SparseArray<Pair<Activity, NewRequestPermissionParam>>()

    fun checkSelfPermission(activity: Activity?, permission: String): Boolean {
        val context = activity ?: return false
        /**
         * Before Android M permissions are granted at install, so every check passes.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(activity: Activity?, param: NewRequestPermissionParam) {
        if (activity == null || activity.isFinishing) {
            param.callback.onFailed(-1, "no activity", param.callback)
            return
        }
        if (checkSelfPermission(activity, param.permission)) {
            param.callback.onPermissionGranted(param.callback)
            return
        }
        // The entry is stored before the system request so that the result can always find its
        // activity and callback.
        val ask = {
            pending.put(param.requestCode, activity to param)
            activity.requestPermissions(arrayOf(param.permission), param.requestCode)
        }
        val tips = param.tipsUIParam
        if (tips == null) {
            ask()
            return
        }
        // Not cancelable and with only a confirm button, so the tips dialog can only lead on to
        // the system request.
        AlertDialog.Builder(activity)
            .setMessage(tips.text)
            .setCancelable(false)
            .setPositiveButton(MultiLangManager.getString("tips_confirm")) { _, _ -> ask() }
            .show()
    }

    /** Answers a request made here; other request codes are ignored. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val (activity, param) = pending[requestCode] ?: return
        // Removed at once, so a repeated result for the same code is ignored.
        pending.remove(requestCode)
        // A request holds one permission, so only the first grant result counts; an empty array
        // (an interrupted request) counts as denied.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            param.callback.onPermissionGranted(param.callback)
            return
        }
        val gotoSetting = param.gotoSettingUIParam
        // After a refusal, no rationale to show means the system will not ask again, so only the
        // settings page can grant it now.
        val refusedForGood = permissions.isNotEmpty() && !activity.shouldShowRequestPermissionRationale(permissions[0])
        if (gotoSetting == null || !refusedForGood || activity.isFinishing) {
            param.callback.onPermissionDenied(param.callback)
            return
        }
        AlertDialog.Builder(activity)
            .setMessage(gotoSetting.text)
            .setCancelable(false)
            .setNegativeButton(MultiLangManager.getString("permission_go_setting_cancel")) { _, _ ->
                param.callback.onPermissionDenied(param.callback)
            }
            .setPositiveButton(MultiLangManager.getString("permission_go_setting_confirm")) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
                // The game hears denied even when the settings page opens, since the outcome there
                // is not reported back.
                param.callback.onPermissionDenied(param.callback)
            }
            .show()
    }
}
