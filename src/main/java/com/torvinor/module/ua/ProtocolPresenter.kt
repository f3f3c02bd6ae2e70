package com.torvinor.module.ua

import android.content.Intent
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.data.MarketingAgreementEntity
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * Serves the agreement page for one showing: whose it is ([accountUid] and [token], null before
 * login), whether the user agreement part is shown ([showUserAgreement], [isUpdate] when it is a
 * newer version) and the marketing agreement offered with it, if any.
 */
class ProtocolPresenter(
    val accountUid: String?,
    private val token: String?,
    val isUpdate: Boolean,
    val showUserAgreement: Boolean = true,
    val marketingAgreement: MarketingAgreementEntity? = null,
) : BasePresenter(ProtocolManager.INTERFACE_ID, accountUid) {

    fun onAcceptClicked(marketingChecked: Boolean) {
        accept(accountUid, token, marketingAgreement != null, marketingChecked, marketingAgreement)
        ReplaceableUIManager.closeUserInterface(ProtocolManager.INTERFACE_ID)
    }

    fun onRefuseClicked(marketingChecked: Boolean) {
        refuse(UserAgreementHandler.getMarketingCheckState(marketingAgreement, marketingChecked))
        ReplaceableUIManager.closeUserInterface(ProtocolManager.INTERFACE_ID)
    }

    /** Opens the marketing agreement's full text. */
    fun showMarketingAgreement() {
        val url = marketingAgreement?.url
        val activity = ComboApplication.getCurrentActivity()
        if (url.isNullOrEmpty() || activity == null) {
            ComboLog.e("can not show the marketing agreement (url: $url)")
            return
        }
        activity.startActivity(Intent(activity, WebActivity::class.java).apply {
            putExtra("agreement_type", 3)
            putExtra("marketing_agreement_url", url)
        })
    }
}
