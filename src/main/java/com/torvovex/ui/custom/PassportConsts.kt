/*
 * Holds the string keys and page identifiers used by the passport web flow. The PARAM_ constants
 * and WEB_PAGE name intent extras. The remaining values say which web page to open and travel as
 * the value of the WEB_PAGE extra.
 */
package com.torvovex.ui.custom

class PassportConsts {
    companion object {
        const val PARAM_URL = "url"
        const val PARAM_ACTION_TICKET = "action_ticket"
        const val PARAM_ACTION_TYPE = "action_type"
        const val PARAM_BIND_EMAIL_TICKET = "bind_email_ticket"
        const val PARAM_BIND_EMAIL_IS_PWD = "bind_email_is_pwd"
        const val PARAM_ACCOUNT_NAME = "account_name"
        const val PARAM_IS_OPEN_NEW_WINDOW = "is_open_new_window"
        const val PARAM_AGE_GATE_PAYLOAD = "age_gate_payload"

        /**
         * These values go under the web_page key. For example, RISKY_VERIFY puts the value
         * risky_verify there. PAGE_URL is the page value used by openWebPage, not an extra key.
         */
        const val RISKY_VERIFY = "risky_verify"
        const val BIND_EMAIL = "bind_email"
        const val FORGOT_PASSWORD = "forgot_password"
        const val WEB_PAGE = "web_page"
        const val PAGE_URL = "page_url"
        const val TWITTER_SIGN_IN = "twitter_sign_in"
        const val REGISTER = "register"
        const val USER_CENTER = "user_center"
        const val VN_REAL_NAME = "vn_real_name"
        const val AGE_VERIFY = "age_verify"
    }
}
