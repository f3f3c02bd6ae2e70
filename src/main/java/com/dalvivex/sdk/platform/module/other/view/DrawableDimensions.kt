package com.dalvivex.sdk.platform.module.other.view

/** A badge image's size in pixels (getter methods, as the overlay reads them). */
class DrawableDimensions(private val width: Int, private val height: Int) {
    fun getWidth(): Int = width
    fun getHeight(): Int = height
}
