/*
 * Builds the body of an account-selection dialog inside the SimpleLayout frame: a SelectView
 * showing the current account, an enter-game button and an other-account text link, stacked
 * vertically. The button and the link call the login and otherUnit lambdas, which hosts replace
 * through the setters. Closing finishes the host Activity, then runs onCloseListener. update later
 * refreshes the shown account and switches the right icon between delete and expand modes; until
 * getContentView has created selectView, the null-safe helpers do nothing.
 */
package com.dalvivex.sdk.platform.module.login.view

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.view.WordWrapTextView
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.common.utils.ScreenUtils
import com.dalvivex.sdk.platform.common.view.MainStyleButton
import com.dalvivex.sdk.platform.common.view.SelectView
import com.dalvivex.sdk.platform.common.view.SimpleLayout
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.entity.AccountEntity

class SelectLayout
constructor(
    context: Context,
    val account: String,
    val lastLoginTime: String,
    val icon: String
) : SimpleLayout(
    context,
    false,
    ScreenUtils.getDesignPx(context, 482f),
    ScreenUtils.getDesignPx(context, 532f),
    account, lastLoginTime, icon
) {

    var selectView: SelectView? = null

    // Expects exts to hold at least three Strings: account text, notice text and icon path. Fewer
    // entries throw IndexOutOfBoundsException, and a non-String throws ClassCastException.
    override fun getContentView(vararg exts: Any): View? {
        parent.id = R.id.layout_oversea_select_account
        val layout = LinearLayout(context).apply {
            this.orientation = LinearLayout.VERTICAL
            this.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                this.leftMargin = getPx(40)
                this.rightMargin = getPx(40)
                this.topMargin = getPx(30)
            }
        }

        selectView = context.let {
            SelectView(
                it,
                exts[0] as String, exts[1] as String, Icon.getIconPath("sdk/img/m_lastlogin_bg_default.png"),
                exts[2] as String, Icon.getIconPath("sdk/img/lastlogin_down_default.png")
            )
        }.apply {
            this.id = R.id.layout_oversea_current
        }
        //选择
        selectView?.layoutParams =
            LinearLayout.LayoutParams(getPx(600), getPx(102)).apply {
                this.gravity = Gravity.CENTER_HORIZONTAL
            }
        layout.addView(selectView)


        MainStyleButton(context).apply {
            id = R.id.button_oversea_current_enter_game
            layoutParams = LinearLayout.LayoutParams(
                getPx(600),
                ScreenUtils.getDesignPx(context, 80f)
            ).apply {

                topMargin = getPx(40)
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // The lambda reads the login property when clicked, not when built, so a listener set
            // after this view exists still takes effect.
            setOnClickListener {
                login()
            }
            text = OSTools.getString("enter_game")
            layout.addView(this)
        }

        WordWrapTextView(context).apply {
            id = R.id.button_oversea_current_other_login
            setPadding(getPx(20), getPx(20), getPx(20), getPx(20))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, getPx(10), 0, 0)
            }.apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            text = OSTools.getString("another_account")
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(23).toFloat())
            setTextColor(UIConfigCenter.Colors.TEXT_INTERACT_PRESS)
            setOnClickListener { otherUnit() }
            layout.addView(this)
        }
        // The Activity is finished only when the context really is an Activity; onCloseListener
        // runs in either case.
        setCloseOnClickListener(View.OnClickListener {
            (context as? Activity)?.finish()
            onCloseListener()
        })
        return layout
    }

    // These default to no-ops, so clicks before a host sets them do nothing instead of failing.
    var otherUnit: () -> Unit = {}
    var login: () -> Unit = {}
    var onCloseListener: () -> Unit = {}
    fun changeRightIcon(icon: String) {
        this.selectView?.changeRightIcon(icon)
    }

    fun setRightClickListener(listener: ((View) -> Unit)?) {
        this.selectView?.setOnClickListener(listener?.let { View.OnClickListener(it) })
    }

    fun setOtherLoginListener(listener: () -> Unit) {
        otherUnit = listener
    }

    fun setLoginListener(listener: () -> Unit) {
        login = listener
    }

    // Returns the same 600 design value used for the SelectView width in getContentView, so it is
    // available before layout.
    fun getSelectWidth(): Int {
        return getPx(600)
    }

    // Throws if getContentView has not run yet, and returns 0 until the view has been laid out.
    fun getSelectHeight(): Int {
        return selectView!!.height
    }


    // A null accountEntity fills the view with empty strings. A complete delete pair takes
    // priority over the expand pair; if neither pair is complete, the icon and listeners stay as
    // they were.
    fun update(
        accountEntity: AccountEntity?,
        deleteIcon: String? = null,
        deleteCallback: (() -> Unit)? = null,
        expandIcon: String? = null,
        expandCallback: ((View) -> Unit)? = null
    ) {
        selectView?.setContent(
            accountEntity?.getTipsAccount(true) ?: "",
            accountEntity?.loginNotice ?: "",
            accountEntity?.icon ?: ""
        )
        if (deleteIcon != null && deleteCallback != null) {
            selectView?.changeRightIcon(deleteIcon)
            selectView?.setRightClickListener(deleteCallback)
            // Clears the whole-view click listener, so in delete mode only the right icon reacts.
            setRightClickListener(null)
        } else if (expandIcon != null && expandCallback != null) {
            selectView?.changeRightIcon(expandIcon)
            // The callback receives the SelectView itself, not the icon that was tapped.
            selectView?.setRightClickListener {
                selectView?.let { selectView -> expandCallback(selectView) }
            }
            // In expand mode, a tap anywhere on the SelectView also calls expandCallback with the
            // tapped view.
            setRightClickListener(expandCallback)
        }
    }
}
