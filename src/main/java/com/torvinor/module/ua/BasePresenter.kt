/*
 * Drives a user-agreement screen: accept and refuse report the choice to
 * UserAgreementHandler.instance and record it in two flags, and showAgreement opens WebActivity
 * with an agreement type. Every method first checks m__m, and if isRedirect returns true for that
 * method's own index (0 to 7), the call goes to invocationDispatch and the body below is skipped.
 * onDestroy runs through refuseAndDestroy. If neither accept nor refuse has run by then, a refusal
 * is sent, except when SDKInfo.clientType is 8. onActivityFinish passes the accepted flag on, so
 * it only reports true after accept has completed locally.
 */
package com.torvinor.module.ua

import android.content.Intent
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.data.MarketingAgreementEntity
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.BaseInterfacePresenterWithOutSub
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

@Suppress("UNCHECKED_CAST")
abstract class BasePresenter(currentInterfaceId: String, private val uid: String?) :
    BaseInterfacePresenterWithOutSub(currentInterfaceId) {

    /**
     * Set by both accept and refuse, so refuseAndDestroy never sends a second refusal after either
     * one.
     */
    private var isFinished = false

    /**
     * Set only by accept; a refusal or a screen closed without a choice leaves it false for
     * onActivityFinish.
     */
    private var isAccepted = false

    fun accept(
        uid: String?,
        token: String?,
        needRecordMarketingAgreementState: Boolean = false,
        marketingAgreementState: Boolean = false,
        marketingAgreementEntity: MarketingAgreementEntity? = null
    ) {
        // With m__m set and index 0 redirected, the flags below stay unset, so a later destroy can
        // still send a refusal.
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(
                    0,
                    this,
                    uid,
                    token,
                    needRecordMarketingAgreementState,
                    marketingAgreementState,
                    marketingAgreementEntity
                )
                return
            }
        }

        // The handler takes the arguments in another order than accept declares them, with
        // needRecordMarketingAgreementState first and marketingAgreementState last; the uid here
        // is the parameter, which shadows the constructor's uid.
        UserAgreementHandler.instance.onAccept(
            needRecordMarketingAgreementState,
            uid,
            token,
            marketingAgreementEntity,
            marketingAgreementState
        )
        isFinished = true
        isAccepted = true
    }

    fun refuse(marketingCheckState: Boolean? = null) {
        m__m?.let {
            if (it.isRedirect(1)) {
                it.invocationDispatch(1, this, marketingCheckState)
                return
            }
        }

        // Uses the uid given to the constructor, since refuse takes no uid of its own.
        UserAgreementHandler.instance
            .onRefuse(uid, marketingCheckState)
        isFinished = true
    }

    fun onActivityFinish() {
        m__m?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, *ArrayHelper.EMPTY)
                return
            }
        }

        UserAgreementHandler.instance.onActivityFinish(isAccepted)
    }

    override fun onDestroy() {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, *ArrayHelper.EMPTY)
                return
            }
        }

        // Goes through the open refuseAndDestroy with a null marketing state, so a subclass
        // override changes what destroy does.
        refuseAndDestroy()
    }

    open fun refuseAndDestroy(marketingCheckState: Boolean? = null) {
        m__m?.let {
            if (it.isRedirect(4)) {
                it.invocationDispatch(4, this, marketingCheckState)
                return
            }
        }

        // The base destroy runs before the refusal check; refuse then sets isFinished, so a
        // repeated call does not refuse twice.
        super.onDestroy()
        if (!isFinished) {
            // For client type 8, an unfinished screen is destroyed without any refusal being
            // reported.
            if (SDKInfo.clientType != 8) {
                refuse(marketingCheckState)
            }
        }
    }

    fun showUserAgreement() {
        m__m?.let {
            if (it.isRedirect(5)) {
                it.invocationDispatch(5, this, *ArrayHelper.EMPTY)
                return
            }
        }

        showAgreement(1)
    }

    fun showUserPrivacy() {
        m__m?.let {
            if (it.isRedirect(6)) {
                it.invocationDispatch(6, this, *ArrayHelper.EMPTY)
                return
            }
        }

        showAgreement(2)
    }

    fun showAgreement(type: Int) {
        m__m?.let {
            if (it.isRedirect(7)) {
                it.invocationDispatch(7, this, type)
                return
            }
        }
        // With no current activity, nothing is launched and only an error is logged; the callers
        // pass 1 for the user agreement and 2 for the privacy text.
        ComboApplication.getCurrentActivity()?.let {
            it.startActivity(Intent(it, WebActivity::class.java).apply {
                putExtra("agreement_type", type)
            })
        } ?: ComboLog.e("can not find current activity when show agreement with type $type")
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
