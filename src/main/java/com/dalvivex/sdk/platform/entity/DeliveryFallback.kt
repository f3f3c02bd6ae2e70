/*
 * Pairs an item id with a count as a Gson-mapped record. itemId uses redirect indexes 1 and 2,
 * count uses 3 and 4, and toString uses 0, all checked against the shared m__m director before the
 * stored value is used.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class DeliveryFallback(
    itemId: String? = null,
    count: Int? = null
) {
    /**
     * Filled from the "item_id" key; Gson sets the field directly, so setter redirects do not
     * apply while parsing.
     */
    @SerializedName("item_id")
    var itemId: String? = itemId
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                return runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
                // A redirected write returns before touching the backing field, so a later getter
                // call that is not redirected still returns the old value.
                runtimeDirector.invocationDispatch(2, this, value)
                return
            }
            field = value
        }

    @SerializedName("count")
    var count: Int? = count
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
                return runtimeDirector.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Int?
            }
            return field
        }
        set(value) {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
                runtimeDirector.invocationDispatch(4, this, value)
                return
            }
            field = value
        }

    override fun toString(): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
        }
        // Both values are read through their getters, so for example itemId "a" with count 2
        // prints DeliveryFallback(itemId=a, count=2) unless a getter is redirected.
        return "DeliveryFallback(itemId=$itemId, count=$count)"
    }

    companion object {
        /**
         * Null by default, so every member reads and writes its own field until a director is
         * assigned.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
