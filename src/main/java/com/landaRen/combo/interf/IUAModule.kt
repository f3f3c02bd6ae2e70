package com.landaren.combo.interf

/**
 * The user-agreement module: shows the agreement when needed and reports its data points.
 */
interface IUAModule {

    /** The agreement page was shown, or skipped with the reason. */
    interface IUACallback {
        fun onShown()
        fun onSkip(message: String?)
    }

    /** Receives the module's report points (name, stage, extra fields). */
    fun setDataReporter(reporter: (name: String, stage: Int, extra: Map<String, Any?>) -> Unit)
}
