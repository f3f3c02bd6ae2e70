/*
 * Holds a price as seven nullable properties that Gson fills from snake_case JSON keys through
 * @SerializedName. Every getter and setter first reads the shared static m__m. When it is set and
 * isRedirect answers true for that accessor's index, the call goes to invocationDispatch with that
 * index and the receiver (plus the new value for setters), and the backing field is not touched.
 * Getters use odd indexes 1 to 13, setters even indexes 2 to 14, and toString uses 0, so no two
 * accessors share an index. While m__m is null, the class acts as a plain value holder.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * <p>
 * 价格模型
 *
 */
class Price(
    amount: String? = null,
    tier: String? = null,
    currencySymbol: String? = null,
    amountDecimal: Int? = null,
    currency: String? = null,
    amountDisplay: String? = null,
    originalAmountDisplay: String? = null
) {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Gson writes the backing fields by reflection, so the setter redirects below are not
     * consulted while JSON is parsed into a Price.
     */
    @SerializedName("amount")
    var amount: String? = amount
        get() {
            val m__m = Companion.m__m
            // A redirected result is cast to String?, so a dispatch that returns any other type
            // fails here with ClassCastException.
            return if (m__m != null && m__m.isRedirect(1)) m__m.invocationDispatch(
                1, this, *ArrayHelper.EMPTY
            ) as String? else field
        }
        set(value) {
            val m__m = Companion.m__m
            // When the setter is redirected, the backing field keeps its old value, so a later
            // getter call that is not redirected still returns that old value.
            if (m__m != null && m__m.isRedirect(2)) m__m.invocationDispatch(
                2, this, value
            ) else field = value
        }

    @SerializedName("tier")
    var tier: String? = tier
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(3)) m__m.invocationDispatch(
                3, this, *ArrayHelper.EMPTY
            ) as String? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(4)) m__m.invocationDispatch(
                4, this, value
            ) else field = value
        }

    @SerializedName("currency_symbol")
    var currencySymbol: String? = currencySymbol
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(5)) m__m.invocationDispatch(
                5, this, *ArrayHelper.EMPTY
            ) as String? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(6)) m__m.invocationDispatch(
                6, this, value
            ) else field = value
        }

    /**
     * Stored exactly as received, and nothing in this class combines it with amount or the display
     * strings.
     */
    @SerializedName("amount_decimal")
    var amountDecimal: Int? = amountDecimal
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(7)) m__m.invocationDispatch(
                7, this, *ArrayHelper.EMPTY
            ) as Int? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(8)) m__m.invocationDispatch(
                8, this, value
            ) else field = value
        }

    @SerializedName("currency")
    var currency: String? = currency
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(9)) m__m.invocationDispatch(
                9, this, *ArrayHelper.EMPTY
            ) as String? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(10)) m__m.invocationDispatch(
                10, this, value
            ) else field = value
        }

    @SerializedName("amount_display")
    var amountDisplay: String? = amountDisplay
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(11)) m__m.invocationDispatch(
                11, this, *ArrayHelper.EMPTY
            ) as String? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(12)) m__m.invocationDispatch(
                12, this, value
            ) else field = value
        }

    @SerializedName("original_amount_display")
    var originalAmountDisplay: String? = originalAmountDisplay
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(13)) m__m.invocationDispatch(
                13, this, *ArrayHelper.EMPTY
            ) as String? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(14)) m__m.invocationDispatch(
                14, this, value
            ) else field = value
        }

    override fun toString(): String {
        val m__m = Companion.m__m
        // The fallback text is built through the getters, so redirected getters also change what
        // toString prints. Because the redirected result is cast to non-null String, a null
        // dispatch result throws instead of printing.
        return if (m__m != null && m__m.isRedirect(0)) m__m.invocationDispatch(
            0, this, *ArrayHelper.EMPTY
        ) as String else """Price(amount=$amount, tier=$tier, currencySymbol=$currencySymbol, amountDecimal=$amountDecimal, currency=$currency, amountDisplay=$amountDisplay, originalAmountDisplay=$originalAmountDisplay)"""
    }

}
