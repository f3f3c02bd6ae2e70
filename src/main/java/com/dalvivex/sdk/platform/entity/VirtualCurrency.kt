/*
 * Describes a virtual-currency amount as four nullable properties that Gson fills from snake_case
 * JSON keys through @SerializedName. Every getter, every setter and toString first check the
 * shared static m__m. If that redirect is set and isRedirect is true for the accessor's index, the
 * work goes to invocationDispatch and the field is bypassed. Getters use odd indexes 1 to 7,
 * setters even indexes 2 to 8, and toString uses 0.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * <p>
 * 虚拟币
 *
 */
class VirtualCurrency(
    bonusOnceEligible: Boolean? = null,
    countBonus: Int? = null,
    bonusIconUrl: String? = null,
    count: Int? = null
) {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Being nullable, this property has three states: a missing key leaves null, which is not the
     * same as false, so callers must handle all three.
     */
    @SerializedName("bonus_once_eligible")
    var bonusOnceEligible: Boolean? = bonusOnceEligible
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(1)) m__m.invocationDispatch(
                1, this, *ArrayHelper.EMPTY
            ) as Boolean? else field
        }
        set(value) {
            val m__m = Companion.m__m
            // A redirected write never reaches the backing field, so reading the value back
            // without a redirect returns the previous value.
            if (m__m != null && m__m.isRedirect(2)) m__m.invocationDispatch(
                2, this, value
            ) else field = value
        }

    /**
     * Kept separate from count, and this class never adds or otherwise combines the two.
     */
    @SerializedName("count_bonus")
    var countBonus: Int? = countBonus
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(3)) m__m.invocationDispatch(
                3, this, *ArrayHelper.EMPTY
            ) as Int? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(4)) m__m.invocationDispatch(
                4, this, value
            ) else field = value
        }

    @SerializedName("bonus_icon_url")
    var bonusIconUrl: String? = bonusIconUrl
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
     * Gson sets this field by reflection, so setter redirects are not applied while JSON is being
     * parsed.
     */
    @SerializedName("count")
    var count: Int? = count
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

    override fun toString(): String {
        val m__m = Companion.m__m
        // The fallback reads every property through its getter, so any redirected getter also
        // changes this text.
        return if (m__m != null && m__m.isRedirect(0)) m__m.invocationDispatch(
            0, this, *ArrayHelper.EMPTY
        ) as String else "VirtualCurrency(bonusOnceEligible=$bonusOnceEligible, countBonus=$countBonus, bonusIconUrl=$bonusIconUrl, count=$count)"
    }
}
