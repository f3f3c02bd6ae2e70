package com.landaren.combo.plugin.ui

import com.landaren.combo.bridge.TransferBridgeFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * A screen that the game engine draws itself: showing, closing and element changes go to the
 * engine object [target] through the transfer bridge; the engine answers element actions through
 * [ReplaceableUIManager.doAction].
 */
class BridgeProxyUIEvent(interfaceId: String, private val target: String) :
    AbstractComboUIEvent<IUILifecycle>(interfaceId) {

    override val lifecyclePresenter: IUILifecycle
        get() = IUILifecycle.NONE

    override fun show() {
        send("OnShowUI", elements())
    }

    override fun close() {
        send("OnCloseUI", emptyList())
    }

    override fun updateUI(elements: List<ComboElement>) {
        super.updateUI(elements)
        send("OnUpdateUI", elements)
    }

    override fun notifyMessage(msgId: Int, msgParams: String) {
        val message = JSONObject()
            .put("id", eventId())
            .put("msg_id", msgId)
            .put("msg_params", msgParams)
        TransferBridgeFactory.loadITransferBridge()
            .sendMessage(target, "OnNotifyUI", message.toString())
    }

    private fun send(method: String, elements: List<ComboElement>) {
        val list = JSONArray()
        elements.forEach { list.put(it.toJson()) }
        val message = JSONObject().put("id", eventId()).put("elements", list)
        TransferBridgeFactory.loadITransferBridge()
            .sendMessage(target, method, message.toString())
    }
}
