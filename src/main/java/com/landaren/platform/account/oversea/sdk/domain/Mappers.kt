package com.landaren.platform.account.oversea.sdk.domain

import com.landaren.platform.account.oversea.sdk.data.local.entity.LocalAccountEntity
import com.landaren.platform.account.oversea.sdk.data.local.entity.LocalLinkEntity
import com.landaren.platform.account.oversea.sdk.data.local.entity.SignInHistoryEntity
import com.landaren.platform.account.oversea.sdk.data.local.entity.SignInHistoryItemEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.Link
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistoryItem
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.manager.LoginType

// Conversions between the stored (data.local.entity) and the domain forms of accounts and history.

fun Account.asLocalAccountEntity(): LocalAccountEntity = LocalAccountEntity(
    mid = mid,
    aid = aid,
    accountName = accountName,
    areaCode = areaCode,
    mobile = mobile,
    email = email,
    links = thirdPartyLinks?.map { LocalLinkEntity(it.thirdParty, it.unionId, it.nickname) },
    country = country,
    sToken = sToken?.tokenStr,
    cToken = cToken?.tokenStr,
    lToken = lToken?.tokenStr,
    loginType = loginType.name,
    thirdName = thirdName,
    gameToken = gameToken,
    thirdPartyToken = thirdPartyToken,
    thirdPartySignInTime = thirdPartySignInTime,
    emailBindTicket = emailBindTicket,
)

/** A stored account without a mid cannot become an Account and gives null. */
fun LocalAccountEntity.asDomainModel(): Account? {
    val mid = mid ?: return null
    return Account(
        mid = mid,
        aid = aid,
        accountName = accountName,
        areaCode = areaCode,
        mobile = mobile,
        email = email,
        thirdPartyLinks = links?.map { Link(it.thirdParty ?: "", it.unionId ?: "", it.nickname ?: "") },
        country = country,
        sToken = sToken?.let { Token.SToken(it) },
        cToken = cToken?.let { Token.CToken(it) },
        lToken = lToken?.let { Token.LToken(it) },
        loginType = LoginType.fromName(loginType),
        thirdName = thirdName,
        gameToken = gameToken,
        thirdPartyToken = thirdPartyToken,
        thirdPartySignInTime = thirdPartySignInTime,
        emailBindTicket = emailBindTicket,
    )
}

/** Entries whose account cannot be read back are dropped. */
fun SignInHistoryEntity.asDomainModel(): SignInHistory = SignInHistory(
    data.orEmpty().mapNotNull { item ->
        item.account?.asDomainModel()?.let { SignInHistoryItem(accountInfo = it, lastSignedInTimeMillis = item.lastSignInTime) }
    }
)

fun SignInHistory.asEntity(): SignInHistoryEntity = SignInHistoryEntity(
    data.map {
        SignInHistoryItemEntity(
            account = it.account.asLocalAccountEntity(),
            lastSignInTime = it.lastSignedInTimeMillis,
            isThirdParty = it.account.loginType.isThirdParty,
        )
    }
)
