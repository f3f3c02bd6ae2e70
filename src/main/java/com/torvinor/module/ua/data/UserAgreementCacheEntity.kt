package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/**
 * What the device remembers about the agreement: the version it last knew of, whether that
 * version is an update of an earlier one, and [needShow]: -1 once the user accepted it, 1 while
 * the page must still be shown.
 */
class UserAgreementCacheEntity(
    @SerializedName("major") var major: Long = 0,
    @SerializedName("minimum") var minimum: Long = 0,
    @SerializedName("need_show") var needShow: Int = 1,
    @SerializedName("is_update") var isUpdate: Boolean = false,
) {
    override fun toString() = "UserAgreementCacheEntity(major=$major, minimum=$minimum, needShow=$needShow, isUpdate=$isUpdate)"
}
