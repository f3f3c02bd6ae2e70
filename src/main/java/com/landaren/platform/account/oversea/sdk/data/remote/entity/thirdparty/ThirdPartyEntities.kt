package com.landaren.platform.account.oversea.sdk.data.remote.entity.thirdparty

import com.landaren.platform.account.oversea.sdk.data.remote.entity.LoginResultEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** Reply data of the older third-party sign-in. */
class ThirdPartySignInEntity : LoginResultEntity()

/** The account of a third-party reply; loginType is a ThirdPartyType.typeCode. */
fun LoginResultEntity.toAccount(loginType: String, thirdPartyToken: String?): Account? =
    toAccount(LoginType.fromName(loginType), thirdPartyToken, System.currentTimeMillis())
