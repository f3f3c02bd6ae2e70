package com.torvinor.module.ua.view

import android.annotation.SuppressLint
import android.content.Context
import com.torvinor.support.basewebview.common.view.JoyPadContentWebView
import com.torvinor.support.basewebview.h5log.WebviewType

/** The web frame of the user-agreement pages (agreement, marketing and outside links). */
@SuppressLint("ViewConstructor")
class ExWebView(context: Context, title: String?) :
    JoyPadContentWebView(context, title, WebviewType.WEBVIEW_TYPE_ACTIVITY, WEBVIEW_NAME) {

    companion object {
        const val WEBVIEW_NAME = "user_agreement"
    }
}
