package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/** The marketing agreements that the server offers one account, most relevant first. */
class MarketingAgreementInfoEntity(
    @SerializedName("agreements") var marketingAgreementEntities: List<MarketingAgreementEntity?>? = null,
)
