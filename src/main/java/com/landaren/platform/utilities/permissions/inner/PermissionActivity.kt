/*
 * Hosts a transparent screen with no transitions that runs one V2 permission request, named by the
 * "request_code" intent extra, and reports the outcome through
 * XPermissionV2Utils.onPermissionCallBack before finishing. onCreate looks up the request, may
 * overlay the tips view the request builds, and hands the permission list to PermissionManager.
 * The system result arrives in onRequestPermissionsResult, goes to the manager, and comes back
 * through the anonymous callback in requestPermission. After an outright refusal the flow may open
 * the app notification settings under requestCode + goSettingRequestCode and settle the result in
 * onActivityResult. All these paths share requestCode, which must be set first.
 */
package com.landaren.platform.utilities.permissions.inner

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.fragment.app.FragmentActivity
import com.landaren.platform.utilities.permissions.PermissionV2Request
import com.landaren.platform.utilities.permissions.XPermissionUtils
import com.landaren.platform.utilities.permissions.XPermissionV2Utils

/**
 * 权限申请页面
 * 可叠加自定义的权限提示视图
 */
internal class PermissionActivity : FragmentActivity() {
    /**
     * Kept so that onDestroy can unregister the same instance that was registered on API 33+.
     */
    private var backInvokedCallback: OnBackInvokedCallback? = null
    private var parentView: FrameLayout? = null
    /**
     * Created at the top of onCreate, before any early finish, so later callbacks always find it
     * set.
     */
    private lateinit var permissionManager: PermissionManager

    /**
     * Offset that separates the settings-page result from the permission request; for requestCode
     * 5 the settings page is started with 5 + -9999 = -9994.
     */
    internal val goSettingRequestCode = -9999
    /**
     * Stays -1 when no valid code was passed, and onCreate then finishes early.
     */
    internal var requestCode = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionManager = PermissionManager(this)
        setBarFullTransparent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ this callback only logs, and onBackPressed also only logs, so back does
            // not close the screen while a request is pending.
            val backInvokedCallback = OnBackInvokedCallback {
                Log.i("PermissionActivity", "onBackInvoked in Activity")
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback
            )
            this.backInvokedCallback = backInvokedCallback
        }
        // Missing extras or a missing or -1 request_code closes the screen without any callback,
        // because there is no code to report under.
        intent?.extras?.let { args ->
            requestCode = args.getInt("request_code", -1)
            if (requestCode == -1) {
                finish()
                return
            }
        } ?: run {
            finish()
            return
        }

        // An unknown code and an empty permission list are both reported as PERMISSION_FAILED
        // under that code before finishing, unlike the missing-extra case above, which reports
        // nothing.
        val request = XPermissionV2Utils.queryRequestByRequestCode(requestCode)
        if (request == null) {
            // 权限请求无效
            XPermissionV2Utils.onPermissionCallBack(
                requestCode,
                PermissionRequestResult.PERMISSION_FAILED
            )
            finish()
            return
        }

        if (request.permissions.isEmpty()) {
            // 无权限申请的权限
            XPermissionV2Utils.onPermissionCallBack(
                requestCode,
                PermissionRequestResult.PERMISSION_FAILED
            )
            finish()
            return
        }

        // The full-size FrameLayout holds the optional tips overlay, and zero transitions here and
        // in finish make the screen open and close without animation.
        parentView = FrameLayout(this)
        setContentView(parentView, ViewGroup.LayoutParams(-1, -1))
        overridePendingTransition(0, 0)

        request.showInfo.permissionTipsView?.let { builder ->
            val btn = builder.invoke(this, request)
            if (btn != null) {
                parentView?.addView(btn)
            }
        }

        requestPermission(request)
    }

    /**
     * Maps the three PermissionManager outcomes to result codes, and each branch ends in finish
     * except the settings lambda, whose screen stays open until onActivityResult.
     */
    private fun requestPermission(request: PermissionV2Request) {
        permissionManager.requestPermissions(request.permissions,
            object : IPermissionResultCallback {
                override fun onPermissionGranted() {
                    XPermissionV2Utils.onPermissionCallBack(
                        requestCode,
                        PermissionRequestResult.PERMISSION_GRANTED
                    )
                    finish()
                }

                override fun onPermissionDenied() {
                    XPermissionV2Utils.onPermissionCallBack(
                        requestCode,
                        PermissionRequestResult.PERMISSION_DENIED
                    )
                    finish()
                }

                override fun onPermissionRejectRequest() {
                    // slice 模式下直接回调拒绝请求
                    if (request.showInfo.slice) {
                        XPermissionV2Utils.onPermissionCallBack(
                            requestCode,
                            PermissionRequestResult.PERMISSION_REJECT_REQUEST
                        )
                        finish()
                        return
                    }

                    // 如果拒绝弹窗文案为空，走非两次拒绝逻辑
                    if (request.showInfo.rejectPopDescription.isEmpty()) {
                        XPermissionV2Utils.onPermissionCallBack(
                            requestCode,
                            PermissionRequestResult.PERMISSION_FAILED
                        )
                        finish()
                        return
                    }

                    // The decision goes to gotoSettingForPermissionV2 with two lambdas: the first
                    // opens notification settings under the offset code, and the second reports
                    // PERMISSION_REJECT_REQUEST and finishes.
                    XPermissionUtils.gotoSettingForPermissionV2(
                        this@PermissionActivity,
                        request,
                        {
                            openNotificationSettingForResult(
                                this@PermissionActivity,
                                requestCode + goSettingRequestCode
                            )
                        },
                        {
                            XPermissionV2Utils.onPermissionCallBack(
                                requestCode,
                                PermissionRequestResult.PERMISSION_REJECT_REQUEST
                            )
                            finish()
                        }
                    )
                }
            }, requestCode
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 重新获得焦点时恢复沉浸式
        if (hasFocus) setBarFullTransparent()
    }

    override fun onResume() {
        super.onResume()
        Log.d("PermissionActivity", "onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.d("PermissionActivity", "onPause")
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the offset code counts as a return from settings; any other result is only logged.
        if (requestCode == this.requestCode + goSettingRequestCode) {
            // 从设置页返回
            val request = XPermissionV2Utils.queryRequestByRequestCode(this.requestCode)
            // Only the first permission is checked again. It reports GRANTED if that permission is
            // held, and otherwise REJECT_REQUEST, including when the request can no longer be
            // found.
            if (request != null && XPermissionUtils.checkSelfPermission(
                    this, request.permissions[0]
                )
            ) {
                XPermissionV2Utils.onPermissionCallBack(
                    this.requestCode,
                    PermissionRequestResult.PERMISSION_GRANTED
                )
            } else {
                XPermissionV2Utils.onPermissionCallBack(
                    this.requestCode,
                    PermissionRequestResult.PERMISSION_REJECT_REQUEST
                )
            }
            finish()
        } else {
            Log.i(
                "PermissionActivity",
                "requestCode=$requestCode resultCode=$resultCode data=$data"
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The manager compares requestCode with the one it stored and finishes this activity on a
        // mismatch.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        Log.d("PermissionActivity", "onDestroy")
    }

    /**
     * Does not call super, so the back key only logs and the screen stays until a result is
     * reported.
     */
    override fun onBackPressed() {
        Log.d("PermissionActivity", "onBackPressed")
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags and, on API 28+, lays
     * content into the short-edge display cutout; onWindowFocusChanged applies it again on each
     * focus gain.
     */
    private fun setBarFullTransparent() {        // set transient status bar and navigation bar
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // adjust immersive mode for NotchScreen
        if (Build.VERSION.SDK_INT >= 28) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }

    /**
     * Every exit path runs through here, so each close gets the zero-length transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Builds an app notification settings intent, with the android.provider extras on API 26+ and
     * the app_package/app_uid extras below that, and starts it for a result so onActivityResult
     * can check the permission again.
     */
    internal fun openNotificationSettingForResult(activity: Activity, requestCode: Int){
        val intent = Intent()
        val context = activity.applicationContext
        val applicationContext = context.applicationContext
        val packageName = applicationContext.packageName
        val uid = applicationContext.applicationInfo.uid
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
            intent.putExtra("android.provider.extra.CHANNEL_ID", uid)
        } else {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", uid)
        }
        activity.startActivityForResult(intent, requestCode)
    }
}
