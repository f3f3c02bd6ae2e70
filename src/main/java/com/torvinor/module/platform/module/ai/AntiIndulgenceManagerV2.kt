package com.torvinor.module.platform.module.ai

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.landaren.combo.trace.H5LogProxy

/**
 * The anti-indulgence play timer: counts the time played in the current game session (from
 * enter game), pausing while the app is in the background, and reports it once a minute.
 */
class AntiIndulgenceManagerV2 private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private var sessionActive = false
    private var runningSince = 0L
    private var playedMs = 0L

    private val tick = object : Runnable {
        override fun run() {
            H5LogProxy.recordEvent(mapOf("anti_indulgence_play_seconds" to playedSeconds()))
            handler.postDelayed(this, REPORT_INTERVAL_MS)
        }
    }

    fun init() {
        stop()
        sessionActive = false
        playedMs = 0
    }

    /** A game session begins: the count starts from zero. */
    fun start() {
        stop()
        sessionActive = true
        playedMs = 0
        resume()
    }

    /** Pauses the count (background, logout). */
    fun stop() {
        if (runningSince != 0L) {
            playedMs += SystemClock.elapsedRealtime() - runningSince
            runningSince = 0
        }
        handler.removeCallbacks(tick)
    }

    /** Resumes the count if a session was started. */
    fun restart() {
        if (sessionActive && runningSince == 0L) resume()
    }

    fun playedSeconds(): Long {
        val running = if (runningSince != 0L) SystemClock.elapsedRealtime() - runningSince else 0
        return (playedMs + running) / 1000
    }

    private fun resume() {
        runningSince = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, REPORT_INTERVAL_MS)
    }

    companion object {
        private const val REPORT_INTERVAL_MS = 60_000L
        private val instance = AntiIndulgenceManagerV2()

        @JvmStatic
        fun getInstance(): AntiIndulgenceManagerV2 = instance
    }
}
