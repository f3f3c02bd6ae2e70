/*
 * Builds the row of sign-in buttons for a login screen from the platform codes a subclass returns
 * from getPlatforms, and passes clicks, activity results and Twitter tokens on to a presenter of
 * type T. At construction the presenter gets the platform list and is created. A Twitter token is
 * fed to registerLoginSub and the Twitter agent's notify, whether it arrives in the launch intent
 * or, later, in the agent's pending intent, which is picked up on resume. A platform click clears
 * the presenter's clickable flag and onResume sets it again. Each non-abstract method first asks
 * the companion's m__m about its own index and, when that reports a redirect, returns
 * invocationDispatch's result instead of running its body.
 */
package com.dalvivex.sdk.platform.module.login

import android.content.Intent
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.coordinator.CoordinatorUtils
import com.dalvivex.sdk.platform.module.login.agent.TwitterLoginAgent
import com.dalvivex.sdk.platform.module.login.passport.AuthLoginManager
import com.dalvivex.sdk.platform.module.login.view.MultipleLoginLayout
import org.json.JSONObject

abstract class FlexibleLoginActivity<Self : FlexibleLoginActivity<Self, T>, T : FlexibleLoginPresenter<T, *>>(
    sdkActivity: SdkActivity,
    intent: Intent
) :
    BaseMvpActivity<T>(sdkActivity, intent) {

    init {
        // getPlatforms runs here during base-class construction, so a subclass's version must not
        // read its own properties, which are not initialised yet at this point.
        mPresenter.initOtherLoginAgent(getPlatforms())
        mPresenter.onCreate()
        // A token in the launch intent is handled right away with type 6, the same code
        // getLoginSelectLayout uses for the Twitter button, so the presenter's Twitter path
        // receives it before the first resume.
        if (intent.extras?.containsKey("twitter_token") == true) {
            mPresenter.registerLoginSub(
                6,
                false
            )
            TwitterLoginAgent.instance.notify(intent.getStringExtra("twitter_token"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Index 0 is this method's slot. The dispatched call gets the same three arguments, and
        // the normal handling below is skipped.
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, requestCode, resultCode, data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
        // The base class handles the result first, then the presenter sees it.
        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY)
            return
        }
        super.onResume()
        // This reopens the buttons after a click cleared the flag, so a user returning from a
        // cancelled sign-in can tap again.
        mPresenter.clickable = true
        // The pending intent is cleared before it is used, so each intent is handled on one resume
        // only, even if handling it resumes the screen again.
        TwitterLoginAgent.instance.pendingIntent?.let { pendingIntent ->
            TwitterLoginAgent.instance.pendingIntent = null
            if (pendingIntent.extras?.containsKey("twitter_token") == true) {
                // The loading toast is closed before the token is passed on, so it does not stay
                // over the login that follows.
                ReplaceableUIManager.getInterfaceEvent("Common.LoadingToast").closeUI()
                processTwitterLogin(pendingIntent.getStringExtra("twitter_token"))
            }
        }
    }

    private fun processTwitterLogin(token: String?) {
        if (m__m?.isRedirect(2) == true) {
            m__m?.invocationDispatch(2, this, token)
            return
        }
        Looper.getMainLooper()
        mPresenter.registerLoginSub(
            6,
            false
        )
        TwitterLoginAgent.instance.notify(token)
    }

    fun getLoginSelectLayouts(type: Int): List<MultipleLoginLayout> {
        if (m__m?.isRedirect(3) == true) {
            return (m__m?.invocationDispatch(
                3,
                this,
                type
            ) as? List<MultipleLoginLayout>)!!
        }
        // A null list from getPlatforms gives an empty result, and the caller shows no buttons.
        val platforms = getPlatforms()
        val arrayList = ArrayList<MultipleLoginLayout>()
        // type 0 selects Small. Any other value, such as 1 or -1, selects Big.
        val templateLoginViewInfo =
            if (type == 0) MultipleLoginLayout.TemplateLoginViewInfo.Small else MultipleLoginLayout.TemplateLoginViewInfo.Big
        platforms?.let {
            for (i in platforms) {
                // Buttons follow the order of the platform list, and codes not matched here add
                // nothing. For example, ["fb", "gl", "xx"] gives Facebook then Google.
                if (TextUtils.equals(
                        "gl",
                        i
                    )
                ) {
                    arrayList.add(
                        getLoginSelectLayout(
                            MultipleLoginLayout.Google(
                                templateLoginViewInfo
                            )
                        )
                    )
                } else {
                    if (TextUtils.equals(
                            "fb",
                            i
                        )
                    ) {
                        arrayList.add(
                            getLoginSelectLayout(
                                MultipleLoginLayout.Facebook(
                                    templateLoginViewInfo
                                )
                            )
                        )
                    } else {
                        if (TextUtils.equals(
                                "tw",
                                i
                            )
                        ) {
                            arrayList.add(
                                getLoginSelectLayout(
                                    MultipleLoginLayout.Twitter(
                                        templateLoginViewInfo
                                    )
                                )
                            )
                        } else {
                            if (TextUtils.equals(
                                    "ts",
                                    i
                                )
                            ) {
                                arrayList.add(
                                    getLoginSelectLayout(
                                        MultipleLoginLayout.Tourist(
                                            templateLoginViewInfo
                                        )
                                    )
                                )
                            } else {
                                // "hoyolab" gets a button only when the passport is open and the
                                // app is installed. Otherwise it falls through, fails the "more"
                                // test and reaches the else below.
                                if (TextUtils.equals(
                                        "hoyolab",
                                        i
                                    ) && PassportOSHelper.isOpenPassport() && AuthLoginManager.isHoYoLabInstalled()
                                ) {
                                    AuthLoginManager.isHoYoLabDisplayed = (
                                        true
                                    )
                                    arrayList.add(
                                        getLoginSelectLayout(
                                            MultipleLoginLayout.HoYoLab(
                                                templateLoginViewInfo
                                            )
                                        )
                                    )
                                } else {
                                    if (TextUtils.equals(
                                            "more",
                                            i
                                        )
                                    ) {
                                        arrayList.add(
                                            getLoginSelectLayout(
                                                MultipleLoginLayout.More(
                                                    templateLoginViewInfo
                                                )
                                            )
                                        )
                                    } else {
                                        // The flag is overwritten on every entry that ends here,
                                        // so its final value depends on list order: ["hoyolab",
                                        // "xx"] ends false even when the HoYoLab button was added.
                                        AuthLoginManager.isHoYoLabDisplayed = (
                                            false
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return arrayList
    }

    fun getLoginSelectLayout(multipleLoginType: MultipleLoginLayout.LoginViewType): MultipleLoginLayout {
        if (m__m?.isRedirect(4) == true) {
            return (m__m?.invocationDispatch(
                4,
                this,
                multipleLoginType
            ) as? MultipleLoginLayout)!!
        }
        val layout = MultipleLoginLayout(sdkActivity, multipleLoginType)
        // More is checked by type before typeCode, so its id never depends on the code. An unknown
        // code also gets the "more" id.
        layout.id =
            if (multipleLoginType is MultipleLoginLayout.More) R.id.button_oversea_more else when (multipleLoginType.typeCode) {
                3 -> R.id.button_oversea_tourist
                4 -> R.id.button_oversea_google
                5 -> R.id.button_oversea_facebook
                6 -> R.id.button_oversea_twitter
                20 -> R.id.button_oversea_hoyolab
                else -> R.id.button_oversea_more
            }
        // The listener has its own m__m property, separate from the companion's, so redirecting
        // index 0 here does not touch onActivityResult.
        layout.setOnClickListener(object : View.OnClickListener {
            var m__m: RuntimeDirector? = null

            override fun onClick(view: View) {
                if (m__m?.isRedirect(0) == true) {
                    m__m?.invocationDispatch(0, this, view)
                    return
                }
                // While clickable is false, every button tap is ignored, which stops a second
                // login from starting during the first.
                if (mPresenter.clickable) {
                    if (multipleLoginType is MultipleLoginLayout.More) {
                        // More opens a new screen and leaves clickable true.
                        handleMoreClick()
                    } else {
                        mPresenter.clickable = false
                        // Only codes 3, 4, 5, 6 and 20 have a case. Any other code leaves
                        // clickable false until the next onResume.
                        when (multipleLoginType.typeCode) {
                            // Each login button calls its coordinator element with an empty
                            // JSONObject and null, so no arguments come from this screen.
                            3 -> CoordinatorUtils.getElementById("Login.OverseaAccountLogin.GuestLoginButton")
                                .invocation.invoke(JSONObject(), null)
                            4 -> CoordinatorUtils.getElementById("Login.OverseaAccountLogin.GoogleLoginButton")
                                .invocation.invoke(JSONObject(), null)
                            5 -> CoordinatorUtils.getElementById("Login.OverseaAccountLogin.FacebookLoginButton")
                                .invocation.invoke(JSONObject(), null)
                            6 -> CoordinatorUtils.getElementById("Login.OverseaAccountLogin.TwitterLoginButton")
                                .invocation.invoke(JSONObject(), null)
                            20 -> CoordinatorUtils.getElementById("Login.OverseaAccountLogin.CommunityLoginButton")
                                .invocation.invoke(JSONObject(), null)
                        }
                    }
                }
            }
        })
        return layout
    }

    private fun handleMoreClick() {
        if (m__m?.isRedirect(5) == true) {
            m__m?.invocationDispatch(5, this, *ArrayHelper.EMPTY)
            return
        }
        // The new intent targets SdkActivity. The "model" extra carries the MoreLoginActivity
        // class name, so the same host activity runs that screen.
        val intent = Intent(
            ComboApplication.getCurrentActivity(),
            SdkActivity::class.java
        )
        intent.putExtra("model", "com.dalvivex.sdk.platform.module.login.MoreLoginActivity")
        intent.flags = 335544320
        // It starts from sdkActivity, even though the intent was built with the current activity
        // as context.
        sdkActivity.startActivity(intent)
    }

    /**
     * Override to handle multitouch event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While two or more pointers are down, this returns true without calling super, so child
        // views get no part of that gesture.
        return if (m__m?.isRedirect(6) == true) {
            m__m?.invocationDispatch(6, this, ev) as Boolean
        } else ev.getPointerCount() > 1 || super.dispatchTouchEvent(
            ev
        )
    }

    /**
     * @return Login supported platforms
     */
    abstract fun getPlatforms(): List<String?>?

    companion object {
        // JvmField makes m__m a plain static field on the class.
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
