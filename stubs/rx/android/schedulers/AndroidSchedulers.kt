// Stand-in for RxAndroid (for RxJava 1)'s AndroidSchedulers (rx.android.schedulers).
package rx.android.schedulers

import android.os.Handler
import android.os.Looper
import rx.Scheduler
import rx.Subscription
import rx.functions.Action0
import rx.subscriptions.Subscriptions
import java.util.concurrent.TimeUnit

/** Schedulers that run work on Android threads. */
object AndroidSchedulers {
    private val mainThread: Scheduler by lazy { LooperScheduler(Looper.getMainLooper()) }

    /** Runs work on the main thread, always by posting to its Handler. */
    @JvmStatic
    fun mainThread(): Scheduler = mainThread

    private class LooperScheduler(looper: Looper) : Scheduler() {
        private val handler = Handler(looper)

        override fun createWorker(): Worker = LooperWorker(handler)
    }

    private class LooperWorker(private val handler: Handler) : Scheduler.Worker() {
        @Volatile
        private var unsubscribed = false

        override fun schedule(action: Action0): Subscription = schedule(action, 0, TimeUnit.MILLISECONDS)

        override fun schedule(action: Action0, delayTime: Long, unit: TimeUnit): Subscription {
            if (unsubscribed) return Subscriptions.unsubscribed()
            val runnable = object : Runnable, Subscription {
                @Volatile
                private var cancelled = false

                override fun run() {
                    if (!cancelled && !unsubscribed) action.call()
                }

                override fun unsubscribe() {
                    cancelled = true
                    handler.removeCallbacks(this)
                }

                override fun isUnsubscribed(): Boolean = cancelled || unsubscribed
            }
            // The worker is the token, so unsubscribing the worker drops everything it posted.
            handler.postAtTime(runnable, this, android.os.SystemClock.uptimeMillis() + unit.toMillis(delayTime))
            return runnable
        }

        override fun unsubscribe() {
            unsubscribed = true
            handler.removeCallbacksAndMessages(this)
        }

        override fun isUnsubscribed(): Boolean = unsubscribed
    }
}
