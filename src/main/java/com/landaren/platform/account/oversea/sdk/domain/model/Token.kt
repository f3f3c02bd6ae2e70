package com.landaren.platform.account.oversea.sdk.domain.model

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.TokenEntity
import java.io.Serializable

/**
 * A passport token: SToken (type 1, the session token that gets the others), LToken (type 2) or
 * CToken (type 4, the cookie token). Tokens issued in version 2 carry the "v2_" prefix and pair
 * with the account's mid instead of its aid. Callers read isValid both as a property and as a call.
 */
sealed class Token(val tokenStr: String, val tokenType: Int) : Serializable {

    class SToken(tokenStr: String) : Token(tokenStr, 1)
    class LToken(tokenStr: String) : Token(tokenStr, 2)
    class CToken(tokenStr: String) : Token(tokenStr, 4)

    fun isV2(): Boolean = tokenStr.startsWith("v2_")

    @get:JvmName("isValidToken")
    val isValid: Boolean get() = tokenStr.isNotBlank()

    fun isValid(): Boolean = isValid

    fun asTokenEntity(): TokenEntity = TokenEntity(tokenType, tokenStr)

    override fun equals(other: Any?): Boolean =
        other != null && other.javaClass == javaClass && (other as Token).tokenStr == tokenStr

    override fun hashCode(): Int = 31 * tokenType + tokenStr.hashCode()

    override fun toString(): String = "${javaClass.simpleName}($tokenStr)"
}
