package com.dalvivex.sdk.platform.constants

/**
 * Paths of the platform screens' images, which ship as assets under sdk/img/.
 */
object Icon {
    const val SKIN_LOGIN_METHOD_EMAIL = "sdk/img/login_method_email_default.png"
    const val SKIN_LOGIN_METHOD_GUEST = "sdk/img/login_method_guest_default.png"
    const val SKIN_LOGIN_METHOD_GOOGLE = "sdk/img/login_method_google_default.png"
    const val SKIN_LOGIN_METHOD_FACEBOOK = "sdk/img/login_method_facebook_default.png"
    const val SKIN_LOGIN_METHOD_TWITTER = "sdk/img/login_method_twitter_default.png"

    /**
     * The asset path to load [path] from. Paths are also stored with accounts and compared, so
     * the same input always gives the same path.
     */
    @JvmStatic
    fun getIconPath(path: String): String = path.trimStart('/')
}
