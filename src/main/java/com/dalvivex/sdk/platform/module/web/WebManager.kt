package com.dalvivex.sdk.platform.module.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.module.BaseActivity
import com.torvinor.openapi.ComboApplication

/**
 * Opens the platform's web pages (user centre, real name, pay limit) in [WebActivity], hosted by
 * [SdkActivity]. [type] says which page it is (2 user centre, 7 real name, 8 pay limit);
 * `backModel` is the screen that leaving the page returns to, null to just close it; `extras` is
 * what the page may ask for (its action ticket info).
 */
class WebManager private constructor() {

    fun load(url: String, backModel: String?, extras: Bundle?, type: Int, title: String?) {
        open(url, backModel, extras, type, null, title)
    }

    /** Like [load]; the page's result goes to the user centre callback stored under [callbackIndex]. */
    fun loadForCallback(url: String, backModel: String?, extras: Bundle?, type: Int, callbackIndex: String, title: String?) {
        open(url, backModel, extras, type, callbackIndex, title)
    }

    private fun open(url: String, backModel: String?, extras: Bundle?, type: Int, callbackIndex: String?, title: String?) {
        val context = ComboApplication.getCurrentActivity() ?: ComboApplication.getContext()
        val intent = Intent(context, SdkActivity::class.java)
        intent.putExtra(EXTRA_PAGE_DATA, extras)
        intent.putExtra(SdkActivity.EXTRA_MODEL, "com.dalvivex.sdk.platform.module.web.WebActivity")
        intent.putExtra(EXTRA_URL, url)
        intent.putExtra(EXTRA_TYPE, type)
        intent.putExtra(EXTRA_TITLE, title)
        intent.putExtra(EXTRA_CALLBACK_INDEX, callbackIndex)
        if (backModel != null) intent.putExtra(BaseActivity.EXTRA_BACK_MODEL, backModel)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        const val EXTRA_URL = "web_url"
        const val EXTRA_TYPE = "web_type"
        const val EXTRA_TITLE = "web_title"
        const val EXTRA_CALLBACK_INDEX = "web_callback_index"
        const val EXTRA_PAGE_DATA = "web_page_data"

        private val shared by lazy { WebManager() }

        @JvmStatic
        fun getInstance(): WebManager = shared
    }
}
