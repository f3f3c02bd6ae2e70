package com.torvinor.support.base

/** Text sizes of the SDK's design (750-unit-wide), turned into pixels by the screen helpers. */
object Text {
    const val SIZE_14 = 14
    const val SIZE_16 = 16
    const val SIZE_22 = 22
    const val SIZE_24 = 24
    const val SIZE_26 = 26
    const val SIZE_28 = 28
}
