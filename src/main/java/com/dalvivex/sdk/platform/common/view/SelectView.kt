package com.dalvivex.sdk.platform.common.view

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvivex.sdk.platform.constants.Icon
import com.landaRen.support.utils.DrawableUtils

/**
 * One saved-account row: the login-method icon, the account and its last-login notice, and a
 * right icon (expand or delete) with its own click listener.
 */
class SelectView(context: Context) : LinearLayout(context) {

    private val iconView = ImageView(context)
    private val accountView = TextView(context)
    private val noticeView = TextView(context)
    private val rightView = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = UiColors.dp(context, 12)
        setPadding(padding, padding / 2, padding, padding / 2)
        val iconSize = UiColors.dp(context, 28)
        addView(iconView, LayoutParams(iconSize, iconSize))
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(padding, 0, padding, 0)
        }
        accountView.setTextColor(UiColors.TITLE)
        accountView.setSingleLine()
        accountView.ellipsize = TextUtils.TruncateAt.END
        noticeView.setTextColor(UiColors.HINT)
        noticeView.setSingleLine()
        texts.addView(accountView)
        texts.addView(noticeView)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val rightSize = UiColors.dp(context, 20)
        addView(rightView, LayoutParams(rightSize, rightSize))
    }

    constructor(
        context: Context,
        account: String,
        notice: String,
        backgroundIcon: String,
        icon: String,
        rightIcon: String
    ) : this(context) {
        background = DrawableUtils.createNinePatch(context, Icon.getIconPath(backgroundIcon))
        setContent(account, notice, icon)
        changeRightIcon(rightIcon)
    }

    /** Shows [account], its [notice] and the login-method [icon] (an asset path). */
    fun setContent(account: String?, notice: String?, icon: String?) {
        accountView.text = account
        noticeView.text = notice
        iconView.setImageDrawable(if (icon.isNullOrEmpty()) null else DrawableUtils.createNinePatch(context, icon))
    }

    fun changeRightIcon(icon: String) {
        rightView.setImageDrawable(DrawableUtils.createNinePatch(context, icon))
    }

    fun setRightClickListener(listener: (() -> Unit)?) {
        rightView.setOnClickListener(listener?.let { { _: android.view.View -> it() } })
    }
}
