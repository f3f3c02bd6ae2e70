package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/**
 * A marketing agreement offered to one account, with why it is offered ([reason]:
 * "NEW_AGREEMENT", "AGREEMENT_UPDATE", or anything else when it need not be shown) and the page
 * that holds its full text.
 */
class MarketingAgreementEntity(
    @SerializedName("agreement_id") var agreementId: Long = 0,
    @SerializedName("agreement_version") var agreementVersion: Long = 0,
    @SerializedName("reason") var reason: String? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("url") var url: String? = null,
)
