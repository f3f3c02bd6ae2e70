package com.landaren.platform.account.oversea.sdk.internal.shared.logging

import android.util.Log
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticReporterInternal
import timber.log.Timber

/**
 * PorteSDK Logger
 *
 * ###### How to use:
 * LogUtils.i("just a log info here~")
 * LogUtils.d("just a log debug here~")
 * LogUtils.v("just a long message verbose here~", throwable)
 * LogUtils.w("just a log warning here~")
 * LogUtils.e("just a log error message here~", throwable)
 *
 */
object LogUtils {

    // Drops verbose and debug output, prints everything else
    private class ReleaseTree : Timber.Tree() {
        /**
         * Timber has already appended any throwable's stack trace to message, so this only filters
         * by priority.
         */
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            when (priority) {
                Log.DEBUG, Log.VERBOSE -> {}
                else -> Log.println(priority, tag, message)
            }
        }
    }

    /**
     * Planting is process-wide, so once this object is first used, Timber calls made elsewhere in
     * the app also go through ReleaseTree.
     */
    init {
        Timber.plant(ReleaseTree())
    }

    private fun log(
        logLevel: String,
        message: String?,
        throwable: Throwable?,
        tag: String?,
        path: String?,
        module: Module = Module.Common,
    ) {
        // A tag set through Timber.tag applies only to the next log call on this thread.
        val timberTree = (tag?.let { Timber.tag(tag) } ?: Timber)

        // Only i, w and e are also sent to the diagnostic reporter. Any other level string logs
        // nothing.
        when (logLevel) {
            "v" -> timberTree.v(throwable, message)
            "d" -> timberTree.d(throwable, message)
            "i" -> {
                timberTree.i(throwable, message)
                // A null message is reported as an empty string.
                DiagnosticReporterInternal.wrap(path, message ?: "", "i", getInvocationInfo(), module.name())
            }

            "w" -> {
                timberTree.w(throwable, message)
                DiagnosticReporterInternal.wrap(path, message ?: "", "w", getInvocationInfo(), module.name())
            }

            "e" -> {
                timberTree.e(throwable, message)
                DiagnosticReporterInternal.wrap(path, message ?: "", "e", getInvocationInfo(), module.name())
            }
        }
    }

    // Callers name the message, tag and path with several names; a Module may come as logTag and
    // a module label as moduleName.
    private fun pickModule(module: Module, logTag: Any?, moduleName: String?): Module =
        logTag as? Module ?: Module.values().firstOrNull { it.name() == moduleName } ?: module

    private fun getInvocationInfo(): String {
        return try {
            val traces = Thread.currentThread().stackTrace
            if (traces.size <= 6) {
                ""
            } else {
                // Index 5 assumes a fixed number of frames above the caller: the stack fetch, this
                // method, log and the level wrapper. Adding or removing one of those layers
                // changes which frame is reported. Example result: "Foo:bar - 42".
                val element = traces[5]
                "${element.className}:${element.methodName} - ${element.lineNumber}"
            }
        } catch (e: Exception) {
            "[invalid stack]: ${e.message}"
        }
    }

    fun v(
        message: String? = null,
        throwable: Throwable? = null,
        tag: String? = null,
        path: String? = null,
        module: Module = Module.Common,
        log: String? = null, msg: String? = null, logMessage: String? = null, content: String? = null, tr: Throwable? = null,
        logger: String? = null, logTag: Any? = null, where: String? = null, name: String? = null, traceKey: String? = null,
        tags: String? = null, action: String? = null, checkPoint: String? = null, code: String? = null, eventName: String? = null,
        moduleName: String? = null,
    ) {
        this.log("v", message ?: log ?: msg ?: logMessage ?: content, throwable ?: tr, tag ?: logger, path ?: logTag as? String ?: where ?: name ?: traceKey ?: tags ?: action ?: checkPoint ?: code ?: eventName, pickModule(module, logTag, moduleName))
    }

    fun d(
        message: String? = null,
        throwable: Throwable? = null,
        tag: String? = null,
        path: String? = null,
        module: Module = Module.Common,
        log: String? = null, msg: String? = null, logMessage: String? = null, content: String? = null, tr: Throwable? = null,
        logger: String? = null, logTag: Any? = null, where: String? = null, name: String? = null, traceKey: String? = null,
        tags: String? = null, action: String? = null, checkPoint: String? = null, code: String? = null, eventName: String? = null,
        moduleName: String? = null,
    ) {
        this.log("d", message ?: log ?: msg ?: logMessage ?: content, throwable ?: tr, tag ?: logger, path ?: logTag as? String ?: where ?: name ?: traceKey ?: tags ?: action ?: checkPoint ?: code ?: eventName, pickModule(module, logTag, moduleName))
    }

    fun i(
        message: String? = null,
        throwable: Throwable? = null,
        tag: String? = null,
        path: String? = null,
        module: Module = Module.Common,
        log: String? = null, msg: String? = null, logMessage: String? = null, content: String? = null, tr: Throwable? = null,
        logger: String? = null, logTag: Any? = null, where: String? = null, name: String? = null, traceKey: String? = null,
        tags: String? = null, action: String? = null, checkPoint: String? = null, code: String? = null, eventName: String? = null,
        moduleName: String? = null,
    ) {
        this.log("i", message ?: log ?: msg ?: logMessage ?: content, throwable ?: tr, tag ?: logger, path ?: logTag as? String ?: where ?: name ?: traceKey ?: tags ?: action ?: checkPoint ?: code ?: eventName, pickModule(module, logTag, moduleName))
    }

    fun w(
        message: String? = null,
        throwable: Throwable? = null,
        tag: String? = null,
        path: String? = null,
        module: Module = Module.Common,
        log: String? = null, msg: String? = null, logMessage: String? = null, content: String? = null, tr: Throwable? = null,
        logger: String? = null, logTag: Any? = null, where: String? = null, name: String? = null, traceKey: String? = null,
        tags: String? = null, action: String? = null, checkPoint: String? = null, code: String? = null, eventName: String? = null,
        moduleName: String? = null,
    ) {
        this.log("w", message ?: log ?: msg ?: logMessage ?: content, throwable ?: tr, tag ?: logger, path ?: logTag as? String ?: where ?: name ?: traceKey ?: tags ?: action ?: checkPoint ?: code ?: eventName, pickModule(module, logTag, moduleName))
    }

    fun e(
        message: String? = null,
        throwable: Throwable? = null,
        tag: String? = null,
        path: String? = null,
        module: Module = Module.Common,
        log: String? = null, msg: String? = null, logMessage: String? = null, content: String? = null, tr: Throwable? = null,
        logger: String? = null, logTag: Any? = null, where: String? = null, name: String? = null, traceKey: String? = null,
        tags: String? = null, action: String? = null, checkPoint: String? = null, code: String? = null, eventName: String? = null,
        moduleName: String? = null,
    ) {
        this.log("e", message ?: log ?: msg ?: logMessage ?: content, throwable ?: tr, tag ?: logger, path ?: logTag as? String ?: where ?: name ?: traceKey ?: tags ?: action ?: checkPoint ?: code ?: eventName, pickModule(module, logTag, moduleName))
    }
}
