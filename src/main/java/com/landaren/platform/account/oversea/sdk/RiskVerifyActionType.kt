package com.landaren.platform.account.oversea.sdk

/**
 * The sign-in scene a risk verification belongs to; rawType is the value sent to the verify page
 * and to reports.
 */
enum class RiskVerifyActionType(@get:JvmName("rawTypeValue") val rawType: String) {
    TYPE_PWD_ACCOUNT("login_by_password"),
    TYPE_THIRD_PARTY("login_by_thirdparty"),
    TYPE_AUTH_TICKET("login_by_auth_ticket"),
    TYPE_REACTIVATE("reactivate_account");

    fun getRawType(): String = rawType
}
