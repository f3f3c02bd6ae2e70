package com.landaren.combo.tracer

/**
 * One kind of tracked event: [eventName] names the kind, [eventCode] the step within it. Each kind
 * is a subclass that fixes the name, e.g. `class XEvent(code: Int) : TraceEvent("x", code)`.
 */
abstract class TraceEvent(val eventName: String, val eventCode: Int)
