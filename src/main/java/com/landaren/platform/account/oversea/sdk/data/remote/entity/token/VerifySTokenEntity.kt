/*
 * Merges an SToken verification response into an existing account, choosing what to return by
 * which of the SToken and user info came back.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.token

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.getAccount
import com.landaren.platform.account.oversea.sdk.domain.model.toSToken
import com.landaren.platform.account.oversea.sdk.manager.LoginType

internal fun VerifySTokenEntity.toAccount(
    oldAccount: Account,
    loginType: LoginType,
    thirdPartyToken: String? = null,
    thirdPartySignInTime: Long? = null
): Account? {
    // Token type 1 is the SToken
    val sToken = tokens?.firstOrNull { it.tokenType == 1 }
    val userInfo = userInfo
    if (sToken == null && userInfo == null) {
        return null
    } else if (sToken != null && userInfo == null) {
        oldAccount.sToken = sToken.toSToken()
        return oldAccount
    } else if (sToken != null || userInfo == null) {
        return getAccount(
            userInfo, sTokenEntity = sToken, loginType = loginType, thirdPartyToken = thirdPartyToken, thirdPartySignInTime = thirdPartySignInTime
        )
    } else {
        // User info without an SToken returns the old account unchanged.
        return oldAccount
    }
}
