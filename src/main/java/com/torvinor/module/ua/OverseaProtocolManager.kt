package com.torvinor.module.ua

import com.torvinor.module.ua.data.MarketingAgreementEntity

/**
 * Opens the overseas page for a signed-in account: the user agreement part when
 * [needShowUserAgreement] (or on the account's first showing), and the marketing agreement with
 * its consent box when one is offered.
 */
object OverseaProtocolManager {
    fun showAgreement(
        uid: String,
        token: String?,
        isFirstShow: Boolean,
        needShowUserAgreement: Boolean,
        marketingAgreementEntity: MarketingAgreementEntity?,
    ) {
        ProtocolManager.show(
            ProtocolPresenter(
                uid,
                token,
                isUpdate = needShowUserAgreement,
                showUserAgreement = isFirstShow || needShowUserAgreement,
                marketingAgreement = marketingAgreementEntity,
            )
        )
    }
}
