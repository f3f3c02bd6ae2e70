/*
 * Shows an agreement page in a full-screen web view, choosing its URL from the launching intent
 * and opening it in an ExWebView. onCreate sets the theme, window and content, loads the URL, then
 * calls prepareWindow, which may install an insets listener that calls adaptLiuhai to pad the web
 * view's navigation bar below a display cutout. The back key and the joypad close event both go
 * through onBackInvoked, which finishes the activity after the web view's close animation. Every
 * method first checks the shared m__m and, when its isRedirect returns true for that method's
 * index, hands the call to invocationDispatch instead of running its own body.
 */
package com.torvinor.module.ua

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.DisplayCutout
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.view.ExWebView
import com.torvinor.support.base.BaseLifeCyleActivity
import com.torvinor.support.base.utils.WindowUtils
import com.torvinor.support.basewebview.common.utils.ScreenUtils
import com.torvinor.support.basewebview.common.view.BaseContentWebView
import com.torvinor.support.basewebview.common.view.JoyPadContentWebView
import com.torvinor.support.basewebview.joypad.IJoyPadCloseEventProcessor
import com.landaRen.support.utils.FontNameUtils
import com.landaRen.support.utils.LiuHaiScreenUtils
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.StatusBarUtils
import com.landaRen.support.utils.Tools
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.LogRetentionHelper

// WebActivity is about the user agreement web view.
class WebActivity :
    BaseLifeCyleActivity(), IJoyPadCloseEventProcessor {
    /**
     * Null until onCreate assigns it, so every use goes through a null check or a safe call.
     */
    @JvmField
    var webView: JoyPadContentWebView? = null
    /**
     * Picks the language passed to UADomain.getAgreementUrl. The userAgreementWebLanguage param is
     * used only when SDKInfo.clientType is 8 and MHYCombo.params holds that key, and it is mapped
     * through FontNameUtils.getInternalLangName. A null or empty param, or any other case, falls
     * back to UAContext.language.
     */
    private val uALanguage: String
        get() {
            val runtimeDirector = m__m
            return if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String
            } else if (SDKInfo.clientType == 8 && MHYCombo.params.containsKey("userAgreementWebLanguage")) {
                val languageParam = MHYCombo.params["userAgreementWebLanguage"] as String?
                if (languageParam.isNullOrEmpty()) {
                    UAContext.language
                } else {
                    FontNameUtils.getInternalLangName(languageParam)
                }
            } else {
                UAContext.language
            }
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(
                0
            )
        ) {
            runtimeDirector.invocationDispatch(0, this, savedInstanceState)
        } else {
            // The theme is set before super.onCreate so that the window is built with it.
            loadTheme()
            super.onCreate(savedInstanceState)
            // This has to run before setContentView, because Android rejects a window feature
            // request once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            WindowUtils.onWindowCreate(window)
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setSoftInputMode(18)
            // Any touch that reaches the decor view hides the soft keyboard and is consumed by
            // returning true.
            window.decorView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                    Tools.hideKeyboard(this@WebActivity)
                    return true
                }
            })
            StatusBarUtils.setTransparent(this)
            // A missing extra counts as type 1, which goes down the default branch below.
            val agreementType = intent.getIntExtra("agreement_type", 1)
            webView = ExWebView(this, "").apply {
                // Registers this activity so a joypad close event on the web view reaches
                // onJoyPadCloseEvent.
                joyPadCloseEventProcessor = this@WebActivity
            }
            setContentView(webView)
            // Types 3 and 6 take a ready URL from an intent extra. If that extra is absent,
            // nothing is loaded, but the window is still prepared.
            if (agreementType == 3) {
                val extra = intent.getStringExtra("marketing_agreement_url")
                if (extra != null) {
                    // For oversea configs, the URL passed through addLrsagQueryIfMinor is stored
                    // as a cookie and then loaded, so the cookie is set before the page request.
                    if (ConfigCenter.currentConfig().isOversea) {
                        val newExtra =
                            LogRetentionHelper.addLrsagQueryIfMinor(extra)
                        LogRetentionHelper.setLrsagCookie(newExtra)
                        webView?.webView?.loadUrl(newExtra)
                    } else {
                        webView?.webView?.loadUrl(extra)
                    }
                }
            } else if (agreementType == 6) {
                val extra = intent.getStringExtra("outer_third_Party_url")
                if (extra != null) {
                    if (ConfigCenter.currentConfig().isOversea) {
                        val newExtra =
                            LogRetentionHelper.addLrsagQueryIfMinor(extra)
                        LogRetentionHelper.setLrsagCookie(newExtra)
                        webView?.webView?.loadUrl(newExtra)
                    } else {
                        webView?.webView?.loadUrl(extra)
                    }
                }
            } else {
                // If the channel id gives an empty string, "0.0.0" is sent as the version instead.
                var gameVersion = UAContext.getChannelId().toString()

                if (gameVersion.isEmpty()) {
                    gameVersion = "0.0.0"
                }
                // Every other agreement type has its URL built from the type, the app id,
                // uALanguage, the version string and the game biz.
                val url = UADomain.getAgreementUrl(
                    agreementType,
                    UAContext.getAppId(),
                    uALanguage,
                    gameVersion,
                    UAContext.getGameBiz()
                )

                if (ConfigCenter.currentConfig().isOversea) {
                    var oversaeaUrl =
                        LogRetentionHelper.addLrsagQueryIfMinor(url)
                    LogRetentionHelper.setLrsagCookie(oversaeaUrl)
                    webView?.webView?.loadUrl(oversaeaUrl)
                } else {
                    webView?.webView?.loadUrl(url)
                }
            }
            LiuHaiScreenUtils.deal(this, true)
            // Runs after the URL has been loaded, so the window flags and the insets listener are
            // applied to a view that already holds content.
            prepareWindow(webView)
        }
    }

    /**
     * A non-null intent selects Theme_NoTitleBar_Fullscreen. Only a null intent falls back to the
     * device-default full-screen theme.
     */
    private fun loadTheme() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY)
        } else if (intent != null) {
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        } else {
            setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        }
    }

    private fun prepareWindow(webview: BaseContentWebView?) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, webview)
        } else {
            LogUtils.d("Preparing window layout for WebActivity.")
            // A ColorDrawable of 0 is fully transparent, which keeps the transparent background
            // set in onCreate.
            window.setBackgroundDrawable(ColorDrawable(0))
            window.addFlags(32)
            window.setSoftInputMode(48)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.setFlags(16777216, 16777216)
            if (Build.VERSION.SDK_INT >= 28) {
                // Reads the current cutout mode and writes the same value back through
                // window.attributes, so the layout params are reassigned without changing the
                // mode.
                val layoutInDisplayCutoutMode =
                    window.attributes.layoutInDisplayCutoutMode
                window.attributes = window.attributes
                    .apply { this.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode }
                // The check is made on the orientation requested by the activity held in
                // SDKConfig, not on this activity.
                if (SDKConfig.instance.activity.requestedOrientation == 1) {
                    window.decorView.setOnApplyWindowInsetsListener(
                        object : View.OnApplyWindowInsetsListener {
                            override fun onApplyWindowInsets(
                                view: View,
                                windowInsets: WindowInsets
                            ): WindowInsets {
                                // A null cutout or an empty rect list only logs, and the
                                // navigation bar keeps its own height and padding.
                                val displayCuout = windowInsets.displayCutout
                                if (displayCuout == null) {
                                    LogUtils.e("cutout==null, is not notch screen")
                                } else {
                                    val rects = displayCuout.boundingRects
                                    if (!rects.isNullOrEmpty()) {
                                        // adaptLiuhai runs once for each bounding rect with the
                                        // same cutout, so it sets the same height and padding
                                        // every time.
                                        for (rect in rects) {
                                            adaptLiuhai(webview, displayCuout)
                                        }
                                    } else {
                                        LogUtils.d("不支持刘海")
                                    }
                                }
                                // The insets are returned unchanged, so views further down still
                                // receive them.
                                return windowInsets
                            }
                        })
                }
            }
        }
    }

    private fun adaptLiuhai(webview: BaseContentWebView?, cutout: DisplayCutout) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, webview, cutout)
        } else if (webview != null) {
            val navigationBar = webview.navigationBar
            if (navigationBar != null) {
                // The change is posted so it runs on the UI thread after the pending layout pass,
                // once the navigation bar has layout params.
                navigationBar!!.post {
                    // The bar grows by the cutout's top inset, and the same inset is added as top
                    // padding, so its contents stay below the cutout. For example, if getPx gives
                    // 264 and safeInsetTop is 80, the height becomes 344 with 80 px of top
                    // padding.
                    webview.navigationBar!!.layoutParams.height =
                        ScreenUtils.getPx(this@WebActivity, 88) + cutout.safeInsetTop
                    webview.navigationBar!!.setPadding(
                        0,
                        cutout.safeInsetTop,
                        0,
                        0
                    )
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, hasFocus)
        } else {
            // The immersive flags are set again on every focus change, gained or lost, because the
            // system can show the bars again while the window is away.
            super.onWindowFocusChanged(hasFocus)
            val decorView = window.decorView
            val uiOptions =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun onBackPressed() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, *ArrayHelper.EMPTY)
        } else {
            // Sends the back key down the same close path as the joypad event.
            onBackInvoked()
        }
    }

    override fun onBackInvoked() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(7, this, *ArrayHelper.EMPTY)
        } else if (webView != null) {
            // The isFinishing check stops a second close animation when back arrives again while
            // the activity is already finishing.
            if (!isFinishing) {
                webView!!.closeAfterAnimation {
                    this@WebActivity.finish()
                }
            }
        } else {
            // Without a web view there is no animation to wait for, so the activity finishes at
            // once.
            finish()
        }
    }

    override fun onExitAnim() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, *ArrayHelper.EMPTY)
        } else if (ComboInternal.info().webviewAnimationEnable) {
            // With the animation enabled, no enter animation is used and the activity fades out.
            // Otherwise the base class chooses the exit animation.
            overridePendingTransition(0, android.R.anim.fade_out)
        } else {
            super.onExitAnim()
        }
    }

    override fun onJoyPadCloseEvent(): Boolean {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            runtimeDirector.invocationDispatch(9, this, *ArrayHelper.EMPTY) as Boolean
        } else {
            // Closes through the same path as the back key and always returns true.
            onBackInvoked()
            true
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion object. While it is null, each method
         * runs its own body.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
