/*
 * Builds an Account from remote user info and token entities, returning null when the user info or
 * its mid is missing. Each token entity becomes a typed token only when its type code matches the
 * slot it was passed for and its token string is present. Link fields are copied with nulls turned
 * into empty strings, and the third-party nickname is chosen from those links for the login type.
 */
@file:JvmName("AccountKt")

package com.landaren.platform.account.oversea.sdk.domain.model

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.TokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.UserInfoEntity
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.manager.LoginType

fun getAccount(
    userInfo: UserInfoEntity?,
    sTokenEntity: TokenEntity? = null,
    cTokenEntity: TokenEntity? = null,
    lTokenEntity: TokenEntity? = null,
    loginType: LoginType,
    gameToken: String? = null,
    thirdPartyToken: String? = null,
    thirdPartySignInTime: Long? = null,
    bindEmailTicket: String? = null,
): Account? {
    // A null userInfo and a null mid both lead here, and after this check the compiler treats
    // userInfo.mid as non-null for the constructor call below.
    if (userInfo?.mid == null) {
        LogUtils.i(
            "failed to getAccount, mid=${userInfo?.mid}",
            tag = "account/function/getAccount",
            module = Module.API
        )
        return null
    }
    // An entity passed in the wrong slot, such as a cToken entity whose type code belongs to
    // another slot, comes back as null instead of being stored.
    val sToken = sTokenEntity.toSToken()
    val cToken = cTokenEntity.toCToken()
    val lToken = lTokenEntity.toLToken()

    // A null link list becomes an empty list, so accounts built here always have non-null
    // thirdPartyLinks.
    val links = userInfo.links?.map { link ->
        Link(
            thirdParty = link.thirdParty ?: "",
            unionId = link.unionId ?: "",
            nickname = link.nickname ?: ""
        )
    } ?: emptyList()

    val thirdName = getThirdName(loginType, links)

    return Account(
        mid = userInfo.mid,
        aid = userInfo.aid,
        accountName = userInfo.accountName,
        areaCode = userInfo.areaCode,
        mobile = userInfo.mobile,
        email = userInfo.email,
        country = userInfo.country,
        thirdPartyLinks = links,
        sToken = sToken,
        cToken = cToken,
        lToken = lToken,
        loginType = loginType,
        thirdName = thirdName,
        gameToken = gameToken,
        thirdPartyToken = thirdPartyToken,
        thirdPartySignInTime = thirdPartySignInTime,
        emailBindTicket = bindEmailTicket,
    )
}

// Nickname of the first link whose third party matches the login type, or "" if none
fun getThirdName(loginType: LoginType, thirdPartyLinks: List<Link>): String {
    // Matching compares the link's thirdParty exactly against the enum constant's name, so it is
    // case-sensitive.
    return thirdPartyLinks.firstOrNull { it.thirdParty == loginType.name }?.nickname ?: ""
}

/**
 * A null receiver, a null token string or any other type code all give null.
 */
fun TokenEntity?.toSToken(): Token.SToken? {
    val token = this?.token
    if (this?.tokenType == 1 && token != null) {
        return Token.SToken(token)
    }
    return null
}

/**
 * Same rule as toSToken, with its own type code, producing a CToken.
 */
fun TokenEntity?.toCToken(): Token.CToken? {
    val token = this?.token
    if (this?.tokenType == 4 && token != null) {
        return Token.CToken(token)
    }
    return null
}

/**
 * Same rule as toSToken, with its own type code, producing an LToken.
 */
fun TokenEntity?.toLToken(): Token.LToken? {
    val token = this?.token
    if (this?.tokenType == 2 && token != null) {
        return Token.LToken(token)
    }
    return null
}
