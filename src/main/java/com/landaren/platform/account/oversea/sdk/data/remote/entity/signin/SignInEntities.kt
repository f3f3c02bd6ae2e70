package com.landaren.platform.account.oversea.sdk.data.remote.entity.signin

import com.landaren.platform.account.oversea.sdk.data.remote.entity.LoginResultEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** Reply data of the older signInByPassword and its reactivation. */
class SignInByPasswordEntity : LoginResultEntity()

/** The account of an older sign-in reply, with its email-bind ticket when one is asked for. */
fun SignInByPasswordEntity.toAccount(
    loginType: LoginType,
    thirdPartyToken: String? = null,
    thirdPartySignInTime: Long? = null,
): Account? = (this as LoginResultEntity).toAccount(loginType, thirdPartyToken, thirdPartySignInTime)
