/*
 * Wraps one nullable Int, validUntil, read from the JSON key "valid_until". Its getter, setter and
 * toString each check the shared static m__m redirect first, using indexes 1, 2 and 0, before
 * using the field.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * <p>
 * vip信息
 *
 */
class Vip(validUntil: Int? = null) {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    @SerializedName("valid_until")
    var validUntil: Int? = validUntil
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(1)) m__m.invocationDispatch(
                1, this, *ArrayHelper.EMPTY
            ) as Int? else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(2)) m__m.invocationDispatch(
                2, this, value
            ) else field = value
        }

    override fun toString(): String {
        val m__m = Companion.m__m
        // A null dispatch result fails the non-null String cast, and the fallback prints "null"
        // when validUntil is unset.
        return if (m__m != null && m__m.isRedirect(0)) m__m.invocationDispatch(
            0, this, *ArrayHelper.EMPTY
        ) as String else "Vip(validUntil=$validUntil)"
    }

}
