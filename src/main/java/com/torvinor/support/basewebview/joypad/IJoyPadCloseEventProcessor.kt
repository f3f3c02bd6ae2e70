package com.torvinor.support.basewebview.joypad

/** Handles the gamepad's close button on a web screen; returns true when the press was used. */
interface IJoyPadCloseEventProcessor {
    fun onJoyPadCloseEvent(): Boolean
}
