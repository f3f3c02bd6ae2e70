/*
 * Each logger writes to android.util.Log under one fixed tag; default() always returns the same
 * logger tagged ComboSDK.
 */
package com.landaren.combo.log

import android.util.Log

/**
 * A tagged log for one part of the SDK.
 */
interface ILogger {
    fun d(msg: String)
    fun i(msg: String)
    fun w(msg: String, tr: Throwable? = null)
    fun e(msg: String, tr: Throwable? = null)
}

/** Builds loggers on android.util.Log. */
object LoggerFactory {
    private val default: ILogger = create("ComboSDK")

    fun default(): ILogger = default

    /**
     * Each call builds a new logger, so loggers with the same tag are separate objects.
     */
    fun create(tag: String): ILogger = object : ILogger {
        override fun d(msg: String) { Log.d(tag, msg) }
        override fun i(msg: String) { Log.i(tag, msg) }
        override fun w(msg: String, tr: Throwable?) { Log.w(tag, msg, tr) }
        override fun e(msg: String, tr: Throwable?) { Log.e(tag, msg, tr) }
    }
}
