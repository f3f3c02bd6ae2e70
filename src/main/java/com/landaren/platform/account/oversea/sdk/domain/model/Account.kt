/*
 * Holds one signed-in user's identity, contact details, third-party links and session tokens as a
 * mutable, serializable object. Whether the account is usable is decided from the sToken together
 * with mid or aid. The cToken and lToken can be replaced or cleared one at a time, while the
 * sToken can only be replaced. Identity matching checks only mid or aid, but full equality
 * compares nearly every field.
 */
package com.landaren.platform.account.oversea.sdk.domain.model

import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import java.io.Serializable

/**
 * Account holds the account information
 *
 * @property aid  account id
 * @property mid  mid, required when the sToken is v2
 * @property accountName  account name / nickname
 * @property areaCode  area code of phone number
 * @property mobile  mobile number
 * @property email  email address
 * @property thirdPartyLinks  third party login info (a list)
 * @property sToken  stoken details / null if absent
 * @property cToken  ctoken details / null if absent
 * @property lToken  ltoken details / null if absent
 * @property loginType  the login type.
 * @property thirdName  nickname in third party
 *           -- can be empty
 * @property gameToken  token for game login
 * @property thirdPartyToken  the third party raw token.
 * @property thirdPartySignInTime the login time of the third-party account
 * @property emailBindTicket  ticket used for email binding
 */
class Account(
    val mid: String,
    val aid: String? = "",
    var accountName: String? = "",
    var areaCode: String? = "",
    var mobile: String? = "",
    var email: String? = "",
    var thirdPartyLinks: List<Link>? = null,
    var country: String? = null,
    var sToken: Token.SToken? = null,
    var cToken: Token.CToken? = null,
    var lToken: Token.LToken? = null,
    var loginType: LoginType,
    var thirdName: String? = null,
    var gameToken: String? = null,
    var thirdPartyToken: String? = null,
    var thirdPartySignInTime: Long? = null,
    var emailBindTicket: String? = null,
) : Serializable {

    /**
     * Callers get validity only through this method, because the property it reads is private.
     */
    fun isValid(): Boolean = validity

    /**
     * Recomputed on every read from the current fields, so replacing sToken through updateToken
     * can change the result.
     */
    private val validity: Boolean
        get() {
            val sToken = this.sToken ?: return false
            if (!sToken.isValid) return false
            // A v2 sToken is tied to mid and any other sToken to aid; only the matching id has to
            // be non-empty, so a v2 token with an empty aid still passes.
            if (sToken.isV2()) {
                if (mid.isEmpty()) return false
            } else {
                // A null aid counts as empty here, so a non-v2 sToken with aid null makes the
                // account invalid even if mid is set.
                if ((aid ?: "").isEmpty()) return false
            }
            return true
        }

    /**
     * Only cToken and lToken can be removed; passing an SToken or any other type falls through to
     * the warning and leaves every field as it was.
     */
    fun deleteToken(token: Token) {
        when (token) {
            is Token.CToken -> {
                this.cToken = null
                LogUtils.i("cToken is removed", tag = "account/token/delete", module = Module.API)
            }

            is Token.LToken -> {
                this.lToken = null
                LogUtils.i("lToken is removed", tag = "account/token/delete", module = Module.API)
            }

            else -> {
                LogUtils.w(
                    "removeToken failed, unsupported token: $token",
                    tag = "account/token/delete/unrecognized",
                    module = Module.API
                )
            }
        }
    }

    /**
     * Overwrites whichever slot matches the token's runtime type, so at most one of sToken, cToken
     * and lToken changes per call.
     */
    fun updateToken(token: Token) {
        when (token) {
            is Token.SToken -> {
                this.sToken = token
                LogUtils.i("updateToken: sToken=${this.sToken}", tag = "account/token/update", module = Module.API)
            }

            is Token.CToken -> {
                this.cToken = token
                LogUtils.i("updateToken: cToken=${this.cToken}", tag = "account/token/update", module = Module.API)
            }

            is Token.LToken -> {
                this.lToken = token
                LogUtils.i("updateToken: lToken=${this.lToken}", tag = "account/token/update", module = Module.API)
            }

            else -> {
                LogUtils.w(
                    "updateToken failed, unsupported token: $token",
                    tag = "account/token/update/unrecognized",
                    module = Module.API
                )
            }
        }
    }

    /**
     * Matches when either id matches, so two accounts with different mids still count as the same
     * if their aids are equal and non-empty.
     */
    fun isSameAccount(other: Account): Boolean {
        return isSameMid(other.mid) || isSameAid(other.aid)
    }

    /**
     * An empty mid never matches, even against another empty mid, which stops two accounts without
     * ids from looking like one.
     */
    fun isSameMid(mid: String?) = this.mid.isNotEmpty() && this.mid == mid

    /**
     * A null or empty aid on this account never matches; for example, aid "" against another ""
     * gives false.
     */
    fun isSameAid(aid: String?) = !this.aid.isNullOrEmpty() && this.aid == aid

    /**
     * Compares every constructor field except emailBindTicket, so two accounts that differ only in
     * that ticket are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Account

        if (mid != other.mid) return false
        if (loginType != other.loginType) return false
        if (thirdPartySignInTime != other.thirdPartySignInTime) return false
        if (aid != other.aid) return false
        if (accountName != other.accountName) return false
        if (areaCode != other.areaCode) return false
        if (mobile != other.mobile) return false
        if (email != other.email) return false
        if (thirdName != other.thirdName) return false
        if (thirdPartyLinks != other.thirdPartyLinks) return false
        if (sToken != other.sToken) return false
        if (gameToken != other.gameToken) return false
        if (cToken != other.cToken) return false
        if (lToken != other.lToken) return false
        if (thirdPartyToken != other.thirdPartyToken) return false
        return country == other.country
    }

    /**
     * Hashes the same fields that equals compares, in the usual multiply-by-31 pattern, with null
     * fields adding 0, which keeps equal accounts at equal hash codes.
     */
    override fun hashCode(): Int {
        var result = mid.hashCode()
        result = 31 * result + loginType.hashCode()
        result = 31 * result + (thirdPartySignInTime?.hashCode() ?: 0)
        result = 31 * result + (aid?.hashCode() ?: 0)
        result = 31 * result + (accountName?.hashCode() ?: 0)
        result = 31 * result + (areaCode?.hashCode() ?: 0)
        result = 31 * result + (mobile?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (thirdName?.hashCode() ?: 0)
        result = 31 * result + (thirdPartyLinks?.hashCode() ?: 0)
        result = 31 * result + (sToken?.hashCode() ?: 0)
        result = 31 * result + (gameToken?.hashCode() ?: 0)
        result = 31 * result + (cToken?.hashCode() ?: 0)
        result = 31 * result + (lToken?.hashCode() ?: 0)
        result = 31 * result + (thirdPartyToken?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        return result
    }

    /**
     * Only the first third-party link is shown, and tokens are shown by their token string rather
     * than by the whole token object.
     */
    override fun toString(): String {
        return """
                Account Details:
                - MID: $mid | AID: $aid
                - Login Type: ${loginType.name}
                - Account Name: $accountName
                - Area Code: $areaCode | Mobile: $mobile | Email: $email | country=$country
                - Third Party Name: $thirdName
                - Third Party Sign-In Time: $thirdPartySignInTime
                - Third Party Token: $thirdPartyToken
                - Third Party Links: ${thirdPartyLinks?.firstOrNull() ?: "Links is empty"}
                - cToken: ${cToken?.tokenStr} | lToken: ${lToken?.tokenStr} | sToken: ${sToken?.tokenStr} | gameToken: $gameToken
                - emailBind=$emailBindTicket
                """.trimIndent()
    }
}
