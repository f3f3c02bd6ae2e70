package com.landaren.combo.framework

import java.util.UUID

/**
 * One id per process launch, so that all reports of a run can be joined.
 */
object LaunchTrace {
    val launchTraceId: String = UUID.randomUUID().toString()
}
