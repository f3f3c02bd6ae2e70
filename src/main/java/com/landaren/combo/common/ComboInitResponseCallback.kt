package com.landaren.combo.common

/**
 * A [ComboResponseCallback] for requests that the SDK's start-up waits for. Each such request holds
 * the start-up lock from the callback's creation until its result has been delivered; requests
 * made with a plain callback can take part through [startLock] and [countDownLock].
 */
abstract class ComboInitResponseCallback<T> : ComboResponseCallback<T>() {

    init {
        startLock()
    }

    override fun deliverSuccess(response: T?) {
        try {
            onSuccess(response)
        } finally {
            countDownLock()
        }
    }

    override fun deliverFailure(errCode: Int, t: Throwable) {
        try {
            onFailure(errCode, t)
        } finally {
            countDownLock()
        }
    }

    companion object {
        private val lock = Object()
        private var pending = 0

        /** One more start-up request is in flight. */
        @JvmStatic
        fun startLock() {
            synchronized(lock) { pending++ }
        }

        /** One start-up request has finished. */
        @JvmStatic
        fun countDownLock() {
            synchronized(lock) { if (pending > 0) pending-- }
        }
    }
}
