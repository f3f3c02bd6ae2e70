package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base

/**
 * A finish flow whose steps share one risk verdict: a step that the server answers with a
 * risk-control error records it with [updateRisk] and lets the flow go on; the last step then fails
 * with [riskException] instead of succeeding.
 */
abstract class AbstractRiskFlow {

    /** The first risk error recorded in this flow; null while none was. */
    @Volatile
    var riskException: Throwable? = null
        private set

    fun updateRisk(e: Throwable) {
        if (riskException == null) riskException = e
    }

    /** Stops whatever the flow still has under way. */
    abstract fun destroy()
}
