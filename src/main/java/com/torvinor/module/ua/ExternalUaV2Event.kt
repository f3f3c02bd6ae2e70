package com.torvinor.module.ua

import com.landaren.combo.tracer.TraceEvent

/**
 * Report point of the v2 agreement flow: stage 0 the version check was sent, 1 it answered,
 * 2 it failed.
 */
class ExternalUaV2Event(stage: Int) : TraceEvent("external_ua_v2", stage)
