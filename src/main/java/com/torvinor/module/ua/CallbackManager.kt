package com.torvinor.module.ua

import com.landaren.combo.interf.IUAModule.IUACallback

/**
 * Holds the callbacks of the agreement page now open: the game's [IUACallback] (told of accept and
 * refuse when it is an [IUAResultCallback]) and the listener told when the page has closed.
 */
internal object CallbackManager {
    private var callback: IUACallback? = null
    private var activityFinishCallback: ((isAccepted: Boolean) -> Unit)? = null

    fun registerCallback(callback: IUACallback) {
        this.callback = callback
    }

    fun clearCallback() {
        callback = null
    }

    fun registerActivityFinishCallback(listener: (isAccepted: Boolean) -> Unit) {
        activityFinishCallback = listener
    }

    fun clearActivityFinishCallback() {
        activityFinishCallback = null
    }

    fun callbackInvoke(action: CallbackAction) {
        callback?.let { action.invoke(it) }
    }

    fun activityFinishCallbackInvoke(action: OnActivityFinishCallback) {
        activityFinishCallback?.let { action.invoke(it) }
    }

    /** What to tell the registered callback. */
    interface CallbackAction {
        fun invoke(callback: IUACallback)
    }

    class OnAcceptCallback : CallbackAction {
        override fun invoke(callback: IUACallback) {
            (callback as? IUAResultCallback)?.onAccept()
        }
    }

    class OnRefuseCallback : CallbackAction {
        override fun invoke(callback: IUACallback) {
            (callback as? IUAResultCallback)?.onRefuse()
        }
    }

    class OnActivityFinishCallback(private val isAccepted: Boolean) {
        fun invoke(listener: (isAccepted: Boolean) -> Unit) = listener(isAccepted)
    }
}
