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

    /**
     * Receives each answer to the agreement page: (page shown and accepted, marketing box state,
     * the agreement version shown).
     */
    fun setDataReporter(reporter: (Boolean?, Boolean?, Any?) -> Unit)
}
