/*
 * Holds gamepad settings as process-wide state and calls one registered listener on the main
 * thread when any of the three volatile integer settings changes. Their setters compare against
 * the stored value and call notifyConfigChange only on a real change. That method logs all five
 * settings, then posts a task that prunes collected weak references and runs the newest
 * subscriber's callback. Every member first asks m__m whether its index is redirected; if so, it
 * hands off to invocationDispatch instead. The combo enable flag is read lazily from a string
 * resource.
 */
package com.torvinor.support.basewebview.joypad

import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.framework.InvokeNotify
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

object JoyPadConfig {


    @JvmField var m__m: RuntimeDirector? = null

    /**
     * Setting this does not trigger notifyConfigChange; its value is read back in that method's
     * log line.
     */
    var joyPadCloseEnable: Boolean = false
        set(value) {
            if(m__m?.isRedirect(13) == true) {
                m__m?.invocationDispatch(13, this, value)
                return
            }
            field = value
        }
        get() {
            if(m__m?.isRedirect(12) == true) {
                return m__m?.invocationDispatch(12, this, *ArrayHelper.EMPTY) as Boolean
            }
            return field
        }

    var joyPadCloseButtonType: Int = 1
        set(value) {
            if(m__m?.isRedirect(11) == true) {
                m__m?.invocationDispatch(11, this, value)
                return
            }
            field = value
        }
        get() {
            if(m__m?.isRedirect(10) == true) {
                return m__m?.invocationDispatch(10, this, *ArrayHelper.EMPTY) as Int
            }
            return field
        }

    @Volatile
    private var joyPadEnable = 0
    @Volatile
    private var joyPadType = 0
    @Volatile
    private var joyPadExchange = 0

    /**
     * Runs once, on first access. It looks up combo_notice_joy_pad_enable by name in the app
     * package and compares it to "true". If the resource is missing, the id is 0 and getString
     * throws; the catch logs this and the result stays false.
     */
    private val joyPadComboEnableDelegate = lazy {
        var result = false
        try {
            result = ComboApplication.getContext().resources.getString(
                ComboApplication.getContext().resources.getIdentifier(
                    "combo_notice_joy_pad_enable",
                    "string",
                    ComboApplication.getContext().packageName
                )
            ) == "true"
        } catch (e: Exception) {
            ComboLog.e("get resource error", e)
        }
        result
    }

    // 返回手柄功能是否启用，取集成方value
    val joyPadComboEnable: Boolean
        get() {
            if(m__m?.isRedirect(3) == true) {
                return m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Boolean
            }
            return joyPadComboEnableDelegate.value
        }

    private val mMainHandler = Handler(Looper.getMainLooper())
    /**
     * The collector enqueues each subscriber reference here once its lambda is collected, so
     * notifyConfigChange can drop it from subscribers.
     */
    private val referenceQueue: ReferenceQueue<() -> Unit> = ReferenceQueue()
    /**
     * Callbacks are held only weakly, so a caller must keep its own strong reference to the lambda
     * or it may silently stop being called.
     */
    private val subscribers: MutableList<WeakReference<() -> Unit>> = ArrayList()

    const val SET_JOYPAD = "set_joypad"

    fun subscribeOnConfigChange(callback: () -> Unit) {
        if(m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(1, this, callback)
            return
        }
        val reference = WeakReference(callback, referenceQueue)
        subscribers.add(reference)
    }

    fun unsubscribeOnConfigChange(callback: () -> Unit) {
        if(m__m?.isRedirect(2) == true) {
            m__m?.invocationDispatch(2, this, callback)
            return
        }
        // Matches by == on the referent and removes only the first match. A collected referent
        // returns null and never matches.
        subscribers.find { it.get() == callback }?.let {
            subscribers.remove(it)
        }
    }

    fun notifySetJoyPad() {
        if(m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY)
            return
        }
        // Separate from the subscriber list: it broadcasts the SET_JOYPAD key with an empty
        // payload through InvokeNotify.
        InvokeNotify.notify(SET_JOYPAD, "")
    }

    fun getJoyPadEnable(): Int {
        if(m__m?.isRedirect(4) == true) {
            return m__m?.invocationDispatch(4, this, *ArrayHelper.EMPTY) as Int
        }
        return joyPadEnable
    }

    fun setJoyPadEnable(joyPadEnable: Int) {
        if(m__m?.isRedirect(5) == true) {
            m__m?.invocationDispatch(5, this, joyPadEnable)
            return
        }
        // Equal values are ignored, so setting 1 twice in a row fires one notification.
        if (joyPadEnable != this.joyPadEnable) {
            this.joyPadEnable = joyPadEnable
            notifyConfigChange()
        }
    }

    fun getJoyPadType(): Int {
        if(m__m?.isRedirect(6) == true) {
            return m__m?.invocationDispatch(6, this, *ArrayHelper.EMPTY) as Int
        }
        return joyPadType
    }

    fun setJoyPadType(joyPadType: Int) {
        if(m__m?.isRedirect(7) == true) {
            m__m?.invocationDispatch(7, this, joyPadType)
            return
        }
        if (joyPadType != this.joyPadType) {
            this.joyPadType = joyPadType
            notifyConfigChange()
        }
    }

    fun getJoyPadExchange(): Int {
        if(m__m?.isRedirect(8) == true) {
            return m__m?.invocationDispatch(8, this, *ArrayHelper.EMPTY) as Int
        }
        return joyPadExchange
    }

    fun setJoyPadExchange(joyPadExchange: Int) {
        if(m__m?.isRedirect(9) == true) {
            m__m?.invocationDispatch(9, this, joyPadExchange)
            return
        }
        if (joyPadExchange != this.joyPadExchange) {
            this.joyPadExchange = joyPadExchange
            notifyConfigChange()
        }
    }

    private fun notifyConfigChange() {
        if(m__m?.isRedirect(14) == true) {
            m__m?.invocationDispatch(14, this, *ArrayHelper.EMPTY)
            return
        }
        LogUtils.i(
            "enable_joypad_control on joypad config change: joyPadEnable: " + joyPadEnable + ", joyPadType: " +
                joyPadType + ", joyPadExchange: " + joyPadExchange +
                ", joyPadCloseButtonType: " + joyPadCloseButtonType + ", joyPadCloseEnable: " + joyPadCloseEnable
        )
        // Pruning and the callback run later on the main looper, so the callback reads whatever
        // values hold by then, not necessarily the ones just logged.
        mMainHandler.post {
            try {
                // drop subscribers whose callbacks have been collected
                var localReference = referenceQueue.poll()
                while (localReference != null) {
                    subscribers.remove(localReference)
                    localReference = referenceQueue.poll()
                }
                // Only the most recently subscribed callback runs. With no subscribers, last()
                // throws NoSuchElementException, which the catch logs. If that callback was
                // collected, get() returns null and nothing is invoked.
                val function = subscribers.last().get()
                function?.invoke()
            } catch (e: Throwable) {
                LogUtils.w("notifyConfigChange error: ", e)
            }
        }
    }
}
