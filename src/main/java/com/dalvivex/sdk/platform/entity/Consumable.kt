/*
 * Models a Gson-mapped consumable record of five nullable fields: count, reset mode, cycle count,
 * purchased count and a reset-until string. Getters and setters take consecutive redirect indexes
 * from 1 to 10 in declaration order, and toString takes 0. Each one checks the shared m__m
 * director before it reads or writes the stored field.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class Consumable(
    count: Int? = null,
    resetMode: Int? = null,
    cycleCount: Int? = null,
    purchasedCount: Int? = null,
    resetUntil: String? = null
) {
    @SerializedName("count")
    var count: Int? = count
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                // The dispatched value is cast to Int?, so a redirect that returns another type
                // fails here with a ClassCastException.
                return runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY) as Int?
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

    /**
     * The raw Int is stored as received; nothing in this class interprets its values.
     */
    @SerializedName("reset_mode")
    var resetMode: Int? = resetMode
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

    @SerializedName("cycle_count")
    var cycleCount: Int? = cycleCount
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
                return runtimeDirector.invocationDispatch(5, this, *ArrayHelper.EMPTY) as Int?
            }
            return field
        }
        set(value) {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
                runtimeDirector.invocationDispatch(6, this, value)
                return
            }
            field = value
        }

    @SerializedName("purchased_count")
    var purchasedCount: Int? = purchasedCount
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
                return runtimeDirector.invocationDispatch(7, this, *ArrayHelper.EMPTY) as Int?
            }
            return field
        }
        set(value) {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
                runtimeDirector.invocationDispatch(8, this, value)
                return
            }
            field = value
        }

    /**
     * Kept as a String; nothing here parses it as a time.
     */
    @SerializedName("reset_until")
    var resetUntil: String? = resetUntil
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
                return runtimeDirector.invocationDispatch(9, this, *ArrayHelper.EMPTY) as String?
            }
            return field
        }
        set(value) {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
                runtimeDirector.invocationDispatch(10, this, value)
                return
            }
            field = value
        }

    override fun toString(): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as String
        }
        // Each field is read through its getter, so toString reflects any redirected getters and
        // prints null for fields that were absent.
        return "Consumable(count=$count, resetMode=$resetMode, cycleCount=$cycleCount, " +
            "purchasedCount=$purchasedCount, resetUntil=$resetUntil)"
    }

    companion object {
        /**
         * Static and shared by every Consumable; while it is null, all eleven members use their
         * plain bodies.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
