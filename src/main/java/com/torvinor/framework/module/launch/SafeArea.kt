package com.torvinor.framework.module.launch

/**
 * The part of the game view clear of display cutouts: x, y, width, height, and the whole
 * view's size.
 */
data class SafeArea(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val screenWidth: Int,
    val screenHeight: Int
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "x" to x,
        "y" to y,
        "width" to width,
        "height" to height,
        "screenWidth" to screenWidth,
        "screenHeight" to screenHeight
    )
}
