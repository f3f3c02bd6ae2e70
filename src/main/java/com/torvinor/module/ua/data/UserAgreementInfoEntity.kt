package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a version check: whether the version the client sent is out of date,
 * and the current agreement.
 */
class UserAgreementInfoEntity(
    @SerializedName("is_modified") var isModified: Boolean = false,
    @SerializedName("user_agreement") var userAgreement: UserAgreementEntity = UserAgreementEntity(),
)
