package com.torvinor.module.platform

import com.google.gson.annotations.SerializedName

/**
 * The platform server's price-tier API: its answer lists the tiers, each with its tax-inclusive
 * prices per country (prices in hundredths).
 */
object PlatformApiServer {

    class PriceTierListEntity(
        @SerializedName("tiers") val tiers: List<Tier?> = emptyList()
    )

    class Tier(
        @SerializedName("tier_id") val tierId: String? = null,
        @SerializedName("t_price") private val tPrice: List<TaxInfo?>? = null
    ) {
        fun gettPrice(): List<TaxInfo?>? = tPrice
    }

    class TaxInfo(
        @SerializedName("price") val price: String = "",
        @SerializedName("symbol") val symbol: String? = null,
        @SerializedName("amount_display") val amountDisplay: String? = null,
        @SerializedName("country") val country: String? = null,
        @SerializedName("currency") val currency: String? = null
    )
}
