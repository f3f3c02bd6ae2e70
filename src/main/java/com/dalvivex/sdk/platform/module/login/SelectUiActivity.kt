/*
 * Shows the quick-login screen for the most recent non-third-party saved account, and lets the
 * user switch to, delete or log in with a saved account. The constructor builds a SelectLayout and
 * wires its listeners, and the login button hands currentAccountEntity to the presenter. The
 * expand arrow opens a popup list of accounts, and choosing or deleting a row there updates both
 * the layout and the popup. currentAccountEntity, mLayout and window are the shared state, and
 * every path that changes the account list recomputes whether exactly one account is left, which
 * decides between a delete icon and an expand arrow.
 */
package com.dalvivex.sdk.platform.module.login

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvinor.support.base.UIConfigCenter
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.adapter.SelectAdapter
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.common.utils.ScreenUtils
import com.dalvivex.sdk.platform.common.view.SelectWindowLayout
import com.dalvivex.sdk.platform.common.view.TwoBottomBtnDialog
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.passport.PassportSelectUiPresenter
import com.dalvivex.sdk.platform.module.login.view.SelectLayout
import com.dalvivex.sdk.platform.trace.MDKOSTracker

/**
 * The intent parameter is accepted but never read in this class.
 */
class SelectUiActivity constructor(
    sdkActivity: SdkActivity,
    intent: Intent
) : BaseMvpActivity<SelectUiPresenter>(sdkActivity) {
    /**
     * The account the login button will verify, so it must be updated whenever the user picks a
     * different row or the shown account is deleted.
     */
    var currentAccountEntity: AccountEntity? = null
    var mLayout: SelectLayout? = null
    /**
     * The account popup; it is rebuilt on each open and stays non-null after dismissal.
     */
    var window: PopupWindow? = null

    /**
     * Delete handler for the single-account layout: a confirm dialog where choice 1 clears the
     * account's stored bind-email timestamp, deletes it and switches to the account login UI.
     */
    val deleteCallback = {
        TwoBottomBtnDialog(sdkActivity, object : TwoBottomBtnDialog.OnClick {
            override fun onClick(which: Int) {
                if (which == 1) {
                    val accountList = PassportOSHelper.getAccountListExcludeThirdParty()
                    val accountListDelete = accountList?.toMutableList()
                    // Acts only when exactly one account is stored, matching the only case in
                    // which this callback is attached to the layout.
                    if (currentAccountEntity != null && accountListDelete != null && accountListDelete.size == 1) {
                        reset(currentAccountEntity!!)
                        PassportOSHelper.deleteAccount(currentAccountEntity!!)
                        accountListDelete.removeAt(0)
                        currentAccountEntity = null
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                    }
                }
            }
        }).show()
    }

    /**
     * Opens the popup only when more than one account exists, then flips the arrow to point up;
     * onDismiss later restores the down arrow through update.
     */
    val expandCallback = { view: View ->
        val visible = PassportOSHelper.getAccountListCountExcludeThirdParty() > 1
        if (visible) {
            showPopupwindow()
            mLayout?.changeRightIcon(Icon.getIconPath("sdk/img/lastlogin_up_default.png"))
        }
    }

    /**
     * With no stored account, the screen finishes at once and login fails with code -11 before any
     * layout is built.
     */
    init {
        // Clearing login status first makes sure this screen starts without a leftover session.
        PassportOSHelper.clearLoginStatus()
        val account = PassportOSHelper.getFirstAccountExcludeThirdParty()
        if (account == null) {
            sdkActivity.finish()
            LoginManager.getInstance().loginFailed(-11, "account is null")
        } else {
            currentAccountEntity = account
            LogUtils.d("account:$account")
            MDKOSTracker.trackAccountList(1)
            val context = sdkActivity
            val accountName = account.getTipsAccount(true)
            val loginNotice = account.getLoginNotice()
            val avatarUrl = account.getIcon()
            mLayout = SelectLayout(context, accountName, loginNotice, avatarUrl)
            // The count compares to 1L because the helper returns a Long; with one account the
            // right slot gets a clean icon plus deleteCallback, otherwise a down arrow plus
            // expandCallback.
            val singleAccount =
                PassportOSHelper.getAccountListCountExcludeThirdParty() == 1L
            mLayout?.update(
                account,
                if (singleAccount) Icon.getIconPath("sdk/img/input_clean_default.png") else null,
                if (singleAccount) deleteCallback else null,
                if (singleAccount) null else Icon.getIconPath("sdk/img/lastlogin_down_default.png"),
                if (singleAccount) null else expandCallback
            )
            sdkActivity.setContentView(mLayout)
            // The right-icon click always calls expandCallback, which itself does nothing when
            // only one account remains.
            mLayout?.setRightClickListener {
                expandCallback.invoke(it)
            }
            mLayout?.setOtherLoginListener {
                onClickOtherLogin()
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            }
            // Verification takes currentAccountEntity at click time, so a row chosen in the popup
            // is the one that logs in.
            mLayout?.setLoginListener {
                val uid = currentAccountEntity?.getUid()
                mPresenter.startVerify(currentAccountEntity)
                MDKOSTracker.trackAccountList(4, uid)
            }
            // The close action uses the base class cancel handling, not anything in this class.
            mLayout?.onCloseListener = {
                super@SelectUiActivity.doCancel()
            }
            //adjust window offset
            val window = sdkActivity.window
            // The local window here is the host activity's window, not the popup field; it is
            // moved down by 43 design pixels.
            val params = window.attributes
            params.y = ScreenUtils.getDesignPx(context, 43f)
            sdkActivity.window.attributes = params
        }
    }


    /**
     * Called after an account is deleted from the popup; nothing changes unless the deleted
     * account is the one currently shown.
     */
    fun compareCurrent(account: AccountEntity) {
        if (currentAccountEntity?.getUid() == account.getUid()) {
            // Falls back to the newest remaining account; if none is left, the account login UI is
            // shown and the layouts are not updated.
            currentAccountEntity = PassportOSHelper.getFirstAccountExcludeThirdParty()
            if (currentAccountEntity == null) {
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                return
            }
            val singleAccount =
                PassportOSHelper.getAccountListCountExcludeThirdParty() == 1L
            mLayout?.update(
                currentAccountEntity,
                if (singleAccount) Icon.getIconPath("sdk/img/input_clean_default.png") else null,
                if (singleAccount) deleteCallback else null,
                if (singleAccount) null else Icon.getIconPath("sdk/img/lastlogin_down_default.png"),
                if (singleAccount) null else expandCallback
            )
            (window?.contentView as? SelectWindowLayout)?.update(
                currentAccountEntity
            )
        }
    }


    /**
     * Builds a fresh popup each time; the early return keeps a second tap from stacking popups.
     */
    private fun showPopupwindow() {
        if (window?.isShowing == true) {
            return
        }
        val recyclerView = RecyclerView(mSdkActivity)
        val layoutManager = LinearLayoutManager(mSdkActivity)
        recyclerView.layoutManager = layoutManager
        val accountList = PassportOSHelper.getAccountListExcludeThirdParty()
        // With no stored account nothing is shown; otherwise the popup header starts from
        // currentAccountEntity, or from the first account if that is null.
        val current = PassportOSHelper.getFirstAccountExcludeThirdParty() ?: return
        val layout = SelectWindowLayout(
            mSdkActivity, currentAccountEntity ?: current, recyclerView
        )
        layout.setClickListener {
            window?.dismiss()
        }
        // Focusable popup two pixels wider than the select area so it lines up with its border.
        window = PopupWindow(layout, mLayout!!.getSelectWidth() + 2, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        //创建适配器
        val accountListDelete = accountList?.toMutableList()
        // The adapter works on a mutable copy of the list, so deletions must update both the
        // helper storage and this copy to keep positions aligned.
        val adapter = SelectAdapter(sdkActivity.applicationContext, accountListDelete, {
            MDKOSTracker.trackAccountList(2, it.uid)
            // Row selection makes the row current and refreshes both layouts, then closes the
            // popup.
            val singleAccount = PassportOSHelper.getAccountListCountExcludeThirdParty() == 1L
            currentAccountEntity = it
            mLayout?.update(
                it,
                if (singleAccount) Icon.getIconPath("sdk/img/input_clean_default.png") else null,
                if (singleAccount) deleteCallback else null,
                if (singleAccount) null else Icon.getIconPath("sdk/img/lastlogin_down_default.png"),
                if (singleAccount) null else expandCallback
            )
            (window?.contentView as? SelectWindowLayout)?.update(
                it
            )
            window?.dismiss()
        }, { position, account ->  //delete
            TwoBottomBtnDialog(sdkActivity, object : TwoBottomBtnDialog.OnClick {
                override fun onClick(which: Int) {
                    // On confirmation the account is removed from storage and from the adapter
                    // copy at the same position, then the main layout is resynced by
                    // compareCurrent.
                    if (which == 1) {
                        MDKOSTracker.trackAccountList(3, account.getUid())
                        reset(account)
                        PassportOSHelper.deleteAccount(account)
                        accountListDelete?.removeAt(position)
                        recyclerView.adapter?.notifyDataSetChanged()
                        compareCurrent(account)
                        // Once only one account remains the list is closed, and onDismiss switches
                        // the main layout to its delete-icon state.
                        if (PassportOSHelper.getAccountListCountExcludeThirdParty() == 1L) {
                            window?.dismiss()
                        }
                    }
                }
            }).show()
        }, { //otherLogin
            onClickOtherLogin()
        })
        recyclerView.adapter = adapter
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        //增加分割线
        val decoration = DividerItemDecoration(
            mSdkActivity,
            DividerItemDecoration.VERTICAL
        )
        // Divider is a 2-design-pixel bar in the list stroke colour, inset 24 design pixels on the
        // left and right.
        decoration.setDrawable(
            InsetDrawable(
                object : GradientDrawable() {
                    init {
                        setSize(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            com.landaRen.support.utils.ScreenUtils.getDesignPx(mSdkActivity, 2f)
                        )
                        setColor(UIConfigCenter.Colors.LIST_STROKE)
                    }
                },
                com.landaRen.support.utils.ScreenUtils.getDesignPx(mSdkActivity, 24f),
                0,
                com.landaRen.support.utils.ScreenUtils.getDesignPx(mSdkActivity, 24f),
                0
            )
        )
        recyclerView.addItemDecoration(decoration)
        // 动画效果
        window?.animationStyle = R.style.PopWindow
        //设置背景透明
        window?.setBackgroundDrawable(ColorDrawable(0x00ffffff))
        // A negative y offset equal to the select view's height lays the popup over the select
        // view instead of below it.
        window?.showAsDropDown(mLayout!!.selectView, 0, -mLayout!!.getSelectHeight())
        window?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            // Refreshes the layout on every dismiss so the arrow resets and the icon set matches
            // the current account count.
            override fun onDismiss() {
                val singleAccount =
                    PassportOSHelper.getAccountListCountExcludeThirdParty() == 1L
                mLayout?.update(
                    currentAccountEntity,
                    if (singleAccount) Icon.getIconPath("sdk/img/input_clean_default.png") else null,
                    if (singleAccount) deleteCallback else null,
                    if (singleAccount) null else Icon.getIconPath("sdk/img/lastlogin_down_default.png"),
                    if (singleAccount) null else expandCallback
                )
            }
        })
    }

    private fun onClickOtherLogin() {
        MDKOSTracker.trackAccountList(7)
    }


    /**
     * Only type 2 accounts carry the bind-email dialog timestamp, keyed by uid; it is cleared so a
     * later account with that uid starts fresh.
     */
    fun reset(accountEntity: AccountEntity) {
        if (accountEntity.getType() == 2) {
            val key = "oversea_bind_email_dialog_time_" + accountEntity.getUid()
            PreferenceTools.remove(mSdkActivity, key)
        }
    }

    /**
     * The presenter class depends on whether passport mode is open, and both receive this
     * activity.
     */
    override fun getPresenter(): SelectUiPresenter {
        return if (PassportOSHelper.isOpenPassport()) {
            PassportSelectUiPresenter(this)
        } else {
            SelectUiPresenter(this)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Multi-touch events are consumed and never dispatched, so only single-pointer touches
        // reach the views.
        if (ev.pointerCount > 1) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

}
