/*
 * Converts a token-lookup response into a domain Account for the given login type. Response tokens
 * are indexed by type code, turned into domain tokens and then back into entities for getAccount,
 * and a missing SToken falls back to the caller's old one. When the user info or its mid is
 * absent, the conversion logs a message and returns null.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.token

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.Token.CToken
import com.landaren.platform.account.oversea.sdk.domain.model.Token.LToken
import com.landaren.platform.account.oversea.sdk.domain.model.Token.SToken
import com.landaren.platform.account.oversea.sdk.domain.model.getAccount
import com.landaren.platform.account.oversea.sdk.domain.model.toCToken
import com.landaren.platform.account.oversea.sdk.domain.model.toLToken
import com.landaren.platform.account.oversea.sdk.domain.model.toSToken
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.manager.LoginType

internal fun GetByOldTokenEntity.toAccount(
    loginType: LoginType,
    oldSToken: SToken? = null,
    thirdPartyToken: String? = null,
    thirdPartySignInTime: Long? = null,
): Account? {
    val mid = userInfo?.mid
    // associateBy keeps the last entry for a repeated type code, so if the response has two tokens
    // of one type, the final one wins.
    val allTokenEntities = tokens?.associateBy { it.tokenType }
    // Token type codes: 1 = SToken, 2 = LToken, 4 = CToken
    val sToken: SToken? = allTokenEntities?.get(1)?.toSToken()
        ?: oldSToken
    val availableUserInfo = userInfo
    // The failure log records the resolved SToken, which may be the old one passed in rather than
    // one from the response.
    if (mid == null || availableUserInfo == null) {
        LogUtils.i(
            msg = "Covert GetBySTokenEntity to Account failed, " +
                "mid=$mid, sToken=$sToken",
            name = "account/function/getAccount",
            module = Module.API,
        )
        return null
    }
    
    val cToken: CToken? = allTokenEntities?.get(4)?.toCToken()
    val lToken: LToken? = allTokenEntities?.get(2)?.toLToken()
    val account = getAccount(
        availableUserInfo,
        sTokenEntity = sToken?.asTokenEntity(),
        cTokenEntity = cToken?.asTokenEntity(),
        lTokenEntity = lToken?.asTokenEntity(),
        loginType = loginType,
        thirdPartyToken = thirdPartyToken,
        thirdPartySignInTime = thirdPartySignInTime
    )
    return account
}
