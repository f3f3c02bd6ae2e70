package com.landaren.platform.account.oversea.sdk.internal.diagnostic

/** Where diagnostic log lines go (the host's reporter). */
interface DiagnosticReporter {
    fun enqueueLog(log: Map<String, Any>)

    fun onConfigUpdate(config: DiagnosticConfig)
}

/**
 * Diagnostic log settings: lines are sent in batches of batchSize, at most maxQueueSize are held,
 * every intervalSeconds; paths in disabledPaths (ending in a star for a prefix) are dropped.
 */
data class DiagnosticConfig(
    val batchSize: Int,
    val maxQueueSize: Int,
    val intervalSeconds: Int,
    val enabled: Boolean = false,
    val disabledPaths: List<String> = emptyList(),
)
