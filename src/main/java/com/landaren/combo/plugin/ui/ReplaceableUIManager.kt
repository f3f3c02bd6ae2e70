package com.landaren.combo.plugin.ui

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.landaren.combo.interf.INormalCallback
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * Finds the screen for an interface id: the game's own implementation if it registered one,
 * otherwise the SDK's default. Also keeps each id's elements and shows toasts.
 */
object ReplaceableUIManager {

    private val defaultImpls = HashMap<String, AbstractComboUIEvent<out IUILifecycle>>()
    private val gameImpls = HashMap<String, AbstractComboUIEvent<out IUILifecycle>>()
    private val unimplemented = HashMap<String, AbstractComboUIEvent<out IUILifecycle>>()
    private val elementsManagers = HashMap<String, IElementsManager>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Whether the game draws some screens itself (then the SDK leaves error tips to it). */
    @Volatile
    var hasRegisterPluginUi = false
        private set

    /** Registers the SDK's own screen for the event's interface id; a game's one still wins. */
    @Synchronized
    fun registerDefaultInterfaceImpl(event: AbstractComboUIEvent<out IUILifecycle>) {
        defaultImpls[event.eventId()] = event
    }

    /** Registers the game's own screen for the event's interface id. */
    @Synchronized
    fun registerInterfaceImpl(event: AbstractComboUIEvent<out IUILifecycle>) {
        gameImpls[event.eventId()] = event
        hasRegisterPluginUi = true
    }

    /**
     * The game engine draws these screens itself; they are reached through the transfer bridge at
     * the engine object [target].
     */
    fun registerBridgeInterfaces(interfaceIds: List<String>, target: String) {
        interfaceIds.forEach { registerInterfaceImpl(BridgeProxyUIEvent(it, target)) }
    }

    @Synchronized
    fun getInterfaceEvent(interfaceId: String): AbstractComboUIEvent<out IUILifecycle> =
        gameImpls[interfaceId] ?: defaultImpls[interfaceId]
        ?: unimplemented.getOrPut(interfaceId) { UnimplementedUIEvent(interfaceId) }

    @Synchronized
    internal fun elementsManager(interfaceId: String): IElementsManager =
        elementsManagers.getOrPut(interfaceId) { ElementsManager() }

    fun showUserInterface(interfaceId: String) {
        getInterfaceEvent(interfaceId).showUI()
    }

    fun closeUserInterface(interfaceId: String) {
        getInterfaceEvent(interfaceId).closeUI()
    }

    /**
     * Runs the action of element [elementId] ("<interface id>.<name>") with the screen's input,
     * as a game-drawn screen asks for it. Returns false when no such element is registered.
     */
    fun doAction(elementId: String, params: JSONObject, callback: INormalCallback): Boolean {
        val interfaceId = elementId.substringBeforeLast('.', "")
        val manager = synchronized(this) { elementsManagers[interfaceId] } ?: return false
        val element = manager.elements().firstOrNull { it.tag == elementId } ?: return false
        element.invocationFor(params).invoke(params, callback)
        return true
    }

    /** A short toast; [type] ("positive" or "negative") is the tone a game's toast may show. */
    fun showToast(message: String?, type: String = "negative") {
        if (message.isNullOrEmpty()) return
        val context = ComboApplication.getContext() ?: return
        runOnMain { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    /** Shows "Common.LoadingToast" with [text]. */
    fun showToastWithLoading(text: String?) {
        ensureLoadingToast()
        val event = getInterfaceEvent(LOADING_TOAST)
        event.elementsManager().getElement(LOADING_TOAST_TEXT).text = text
        runOnMain { event.showUI() }
    }

    fun closeToastWithLoading() {
        runOnMain { getInterfaceEvent(LOADING_TOAST).closeUI() }
    }

    @Synchronized
    private fun ensureLoadingToast() {
        if (!defaultImpls.containsKey(LOADING_TOAST)) {
            defaultImpls[LOADING_TOAST] = LoadingToastUIEvent()
        }
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    internal const val LOADING_TOAST = "Common.LoadingToast"
    internal const val LOADING_TOAST_TEXT = "Common.LoadingToast.Text"
}
