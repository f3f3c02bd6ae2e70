/*
 * Carries the result of a third-party login: an account object, two boolean flags and a real-name
 * operation string, which Gson fills from JSON through @SerializedName and @Expose. account is
 * backed by the nullable private accountField, and its getter throws when the field is unset,
 * which mimics a lateinit property. vnRealNameRequired is derived rather than stored. All
 * accessors except realNameAction go through the shared static m__m redirect check, using indexes
 * 0 to 7.
 */
package com.dalvivex.sdk.platform.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * <p>
 * 三方登录封装实体类
 *
 */
class ThirdPartyLoginEntity {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Gson sets this private field from the "account" key. The public account property is the only
     * read path, and it turns null into an exception.
     */
    @SerializedName("account")
    @Expose
    private var accountField: LoginEntity? = null

    // 未赋值时读取会抛出 UninitializedPropertyAccessException
    var account: LoginEntity
        get() {
            val m__m = Companion.m__m
            // For example, JSON with no "account" key leaves accountField null, so reading account
            // throws unless index 0 is redirected.
            return if (m__m != null && m__m.isRedirect(0)) m__m.invocationDispatch(
                0, this, *ArrayHelper.EMPTY
            ) as LoginEntity else accountField
                ?: throw UninitializedPropertyAccessException("lateinit property account has not been initialized")
        }
        set(value) {
            val m__m = Companion.m__m
            // A redirected setter leaves accountField unchanged, so an unredirected read may still
            // throw afterwards.
            if (m__m != null && m__m.isRedirect(1)) m__m.invocationDispatch(
                1, this, value
            ) else accountField = value
        }

    /**
     * Account Reactivation Logic
     */
    @SerializedName("reactivate_required")
    @Expose
    var reactivateRequired = false
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(2)) m__m.invocationDispatch(
                2, this, *ArrayHelper.EMPTY
            ) as Boolean else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(3)) m__m.invocationDispatch(
                3, this, value
            ) else field = value
        }

    /**
     * Device Grant Flow
     */
    @SerializedName("device_grant_required")
    @Expose
    var deviceGrantRequired = false
        get() {
            val m__m = Companion.m__m
            return if (m__m != null && m__m.isRedirect(4)) m__m.invocationDispatch(
                4, this, *ArrayHelper.EMPTY
            ) as Boolean else field
        }
        set(value) {
            val m__m = Companion.m__m
            if (m__m != null && m__m.isRedirect(5)) m__m.invocationDispatch(
                5, this, value
            ) else field = value
        }


    @SerializedName("realname_operation")
    @Expose
    @JvmField
    var realNameAction: String? = null

    /**
     * 是否需要 VN 实名
     * true-realNameAction 为 VNRealname
     * false-其他情况
     */
    val vnRealNameRequired: Boolean
        get() {
            val m__m = Companion.m__m
            // The constant is on the left, so a null realNameAction simply gives false. The
            // comparison is case-sensitive, so "vnrealname" also gives false.
            return if (m__m != null && m__m.isRedirect(6)) m__m.invocationDispatch(
                6, this, *ArrayHelper.EMPTY
            ) as Boolean else "VNRealname" == realNameAction
        }

    override fun toString(): String {
        val m__m = Companion.m__m
        // The fallback reads account, so calling toString on an entity whose account was never set
        // throws rather than printing null.
        return if (m__m != null && m__m.isRedirect(7)) m__m.invocationDispatch(
            7, this, *ArrayHelper.EMPTY
        ) as String else "ThirdPartyLoginEntity(account=$account, reactivateRequired=$reactivateRequired, " +
            "deviceGrantRequired=$deviceGrantRequired, realNameAction=$realNameAction)"
    }
}
