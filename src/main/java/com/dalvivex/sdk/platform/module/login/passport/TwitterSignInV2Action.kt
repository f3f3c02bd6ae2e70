/*
 * The result passed to the Twitter sign-in callback: Success carries the access token, and Failure
 * carries an error code string.
 */
package com.dalvivex.sdk.platform.module.login.passport

sealed class TwitterSignInV2Action {

    /**
     * 用户登录成功，返回accessToken
     */
    data class Success(
        val accessToken: String,
    ) : TwitterSignInV2Action()

    /**
     * 用户登录失败
     *
     * @property errorCode 错误码
     */
    data class Failure(val errorCode: String) : TwitterSignInV2Action()
}
