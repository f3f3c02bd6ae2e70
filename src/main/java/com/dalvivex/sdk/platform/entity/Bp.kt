/*
 * Holds one Gson-mapped type string; its getter (index 1), setter (index 2) and toString (index 0)
 * each check the shared m__m director before touching the stored field.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class Bp(
    type: String? = null
) {
    /**
     * Gson writes the backing field directly by reflection, so the setter redirect at index 2
     * plays no part while parsing, and a missing "type" key leaves null.
     */
    @SerializedName("type")
    var type: String? = type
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
                runtimeDirector.invocationDispatch(2, this, value)
                return
            }
            field = value
        }

    override fun toString(): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
        }
        // type is read through its getter, so a redirected getter changes the printed value too.
        return "Bp(type=$type)"
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
