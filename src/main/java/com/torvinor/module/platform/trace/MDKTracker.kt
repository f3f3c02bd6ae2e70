package com.torvinor.module.platform.trace

import com.landaren.combo.trace.H5LogProxy

/**
 * Pay-flow milestones of the platform layer (stage, result) to the H5 log.
 */
object MDKTracker {
    fun tracePay(stage: Int, result: Int) {
        H5LogProxy.recordEvent(mapOf("pay_stage" to stage, "pay_result" to result))
    }
}
