package com.torvinor.support.basewebview.autotest

/**
 * Memory readings taken when an automated test run starts, which the memory bridge hands to the
 * page next to the current values (0 until a run sets them).
 */
object AutoTestConfig {
    @JvmField
    var beginMemory: Long = 0

    @JvmField
    var beginJavaHeapMemory: Long = 0

    @JvmField
    var beginTime: Long = 0
}
