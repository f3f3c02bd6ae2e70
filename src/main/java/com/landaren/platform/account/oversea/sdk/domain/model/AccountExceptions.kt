package com.landaren.platform.account.oversea.sdk.domain.model

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * An account SDK failure: code is the SDK or server error code, message the text for logs and
 * displayMsg the text a user may see (the server's own message when it sent one).
 */
open class AccountException(
    val code: Int,
    message: String,
    displayMsg: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    val displayMsg: String = if (displayMsg.isNullOrEmpty()) message else displayMsg

    /** The text for logs. */
    val debugMsg: String get() = message ?: ""

    override fun toString(): String = "${javaClass.simpleName}(code=$code, message=$message, displayMsg=$displayMsg)"
}

/**
 * The server answered with a failing retcode. The parameters after the third are other names that
 * callers use for the same three values.
 */
class AccountApiException(
    retCode: Int = 0,
    exceptionMessage: String = "",
    tip: String? = null,
    code: Int? = null,
    message: String? = null,
    displayMsg: String? = null,
    serverMsg: String? = null,
    cause: String? = null,
    displayableMsg: String? = null,
) : AccountException(
    code ?: retCode,
    message ?: displayMsg ?: exceptionMessage,
    tip ?: serverMsg ?: cause ?: displayableMsg,
)

/** The request did not reach the server or its answer could not be read (-20004..-20007). */
class AccountNetException(code: Int, message: String, cause: Throwable? = null) : AccountException(code, message, cause = cause)

/** The server answered in a way the SDK does not expect (-20003). */
class AccountNetUnExpectedException(
    message: String? = null,
    cause: Throwable? = null,
    exceptionMsg: String? = null,
) : AccountException(-20003, message ?: exceptionMsg ?: "unexpected response", cause = cause)

/** A failure inside the SDK itself: no service, no signed-in account, bad local data. */
class AccountSystemException(code: Int, message: String, cause: Throwable? = null) : AccountException(code, message, cause = cause)

/** Risk verification (new device, captcha) could not be completed. */
class RiskVerifyException(code: Int, message: String) : AccountException(code, message)

/**
 * Maps a transport error to the SDK's codes: -20004 timeout, -20005 HTTP status, -20006 unknown
 * host, -20007 other I/O; an AccountException passes through unchanged.
 */
fun Throwable.toAccountNetException(): AccountException = when (this) {
    is AccountException -> this
    is SocketTimeoutException -> AccountNetException(-20004, "timeout: $message", this)
    is retrofit2.HttpException -> AccountNetException(-20005, "http ${code()}: ${message()}", this)
    is UnknownHostException -> AccountNetException(-20006, "unknown host: $message", this)
    is ConnectException, is IOException -> AccountNetException(-20007, "network error: $message", this)
    else -> AccountNetException(-20001, "unknown error: $this", this)
}
