package com.torvinor.module.ua

/**
 * Report point of the v2 agreement flow: [stage] 0 the version check was sent, 1 it answered,
 * 2 it failed.
 */
class ExternalUaV2Event(val stage: Int) {
    val name: String = "external_ua_v2"

    override fun toString() = "$name($stage)"
}
