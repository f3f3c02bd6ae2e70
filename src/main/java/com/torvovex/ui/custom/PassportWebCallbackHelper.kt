/*
 * Keeps one process-wide callback slot for each passport web page; PassportOSWebHelper fills a
 * slot just before it launches the page. Each slot is a nullable property whose getter and setter
 * check runtimeDirector first. Getters use even indices and setters the next odd one:
 * riskyVerifyCallback uses 0 and 1, and ageVerifyWebCallback uses 14 and 15. A redirected access
 * goes to invocationDispatch instead of the backing field. Because this is a singleton, each slot
 * keeps only the latest callback set, and it is cleared only when null is assigned.
 */
package com.torvovex.ui.custom

import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyWebViewAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction

object PassportWebCallbackHelper {

    /**
     * The trailing comment on each slot names the page value whose launch stores it.
     */
    var riskyVerifyCallback: IRiskVerifyCallback? = null // risky_verify
        get() {
            val director = runtimeDirector
            if (director != null && director.isRedirect(0)) {
                // A redirected getter passes no arguments and casts the result back to the slot
                // type. A value of another type throws ClassCastException here.
                return director.invocationDispatch(0, this, *ArrayHelper.EMPTY) as IRiskVerifyCallback?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(1)) {
                // A redirected setter hands the new value to the director and returns, so the
                // backing field keeps its previous value.
                director.invocationDispatch(1, this, value)
                return
            }
            // field refers to the backing store. Assigning the property itself here would call
            // this setter again without end.
            field = value
        }

    var vnRealNameCallback: IVNRealnameCallback? = null // vn_real_name
        get() {
            val director = runtimeDirector
            // Indices 2 and 3 belong to this slot. Every slot follows the same pair pattern, so
            // adding a slot means taking the next even and odd numbers.
            if (director != null && director.isRedirect(2)) {
                return director.invocationDispatch(2, this, *ArrayHelper.EMPTY) as IVNRealnameCallback?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(3)) {
                director.invocationDispatch(3, this, value)
                return
            }
            field = value
        }

    var bindEmailCallback: IBindEmailCallback? = null // bind_email
        get() {
            val director = runtimeDirector
            // Index 4 reads and index 5 writes this slot. Only
            // PassportOSWebHelper.showBindEmailWeb sets it, and always with a non-null callback.
            if (director != null && director.isRedirect(4)) {
                return director.invocationDispatch(4, this, *ArrayHelper.EMPTY) as IBindEmailCallback?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(5)) {
                director.invocationDispatch(5, this, value)
                return
            }
            field = value
        }

    var forgotPasswordCallback: IForgotPasswordCallback? = null // forgot_password
        get() {
            val director = runtimeDirector
            if (director != null && director.isRedirect(6)) {
                return director.invocationDispatch(6, this, *ArrayHelper.EMPTY) as IForgotPasswordCallback?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(7)) {
                director.invocationDispatch(7, this, value)
                return
            }
            field = value
        }

    var twitterSignInWebCallback: ITwitterSignInWebCallback? =
        null // twitter_sign_in
        get() {
            val director = runtimeDirector
            // The getter and setter use index 8 and index 9, which are numbered independently of
            // the director indices in PassportOSWebHelper.
            if (director != null && director.isRedirect(8)) {
                return director.invocationDispatch(8, this, *ArrayHelper.EMPTY) as ITwitterSignInWebCallback?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(9)) {
                director.invocationDispatch(9, this, value)
                return
            }
            field = value
        }

    var emailRegisterCallback: IEmailRegisterCallback? =
        null // register
        get() {
            val director = runtimeDirector
            // Indices 10 and 11 serve the registration slot. Passing null to showEmailRegisterWeb
            // stores null here.
            if (director != null && director.isRedirect(10)) {
                return director.invocationDispatch(10, this, *ArrayHelper.EMPTY) as IEmailRegisterCallback?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(11)) {
                director.invocationDispatch(11, this, value)
                return
            }
            field = value
        }

    /**
     * The suppression is needed because a cast to a function type is checked only as Function1 at
     * runtime. A redirected value with the wrong parameter type fails only when it is invoked.
     */
    @Suppress("UNCHECKED_CAST")
    var userCenterWebCallback: ((UserCenterWebViewAction) -> Unit)? =
        null // user_center
        get() {
            val director = runtimeDirector
            if (director != null && director.isRedirect(12)) {
                return director.invocationDispatch(12, this, *ArrayHelper.EMPTY) as ((UserCenterWebViewAction) -> Unit)?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(13)) {
                director.invocationDispatch(13, this, value)
                return
            }
            field = value
        }

    /**
     * Same unchecked function-type cast as the user-center slot. Indices 14 and 15 are the highest
     * used in this object.
     */
    @Suppress("UNCHECKED_CAST")
    var ageVerifyWebCallback: ((AgeVerifyWebViewAction) -> Unit)? =
        null // age_verify
        get() {
            val director = runtimeDirector
            if (director != null && director.isRedirect(14)) {
                return director.invocationDispatch(14, this, *ArrayHelper.EMPTY) as ((AgeVerifyWebViewAction) -> Unit)?
            }
            return field
        }
        set(value) {
            val director = runtimeDirector
            if (director != null && director.isRedirect(15)) {
                director.invocationDispatch(15, this, value)
                return
            }
            field = value
        }

    @JvmField
    var runtimeDirector: RuntimeDirector? = null
}
